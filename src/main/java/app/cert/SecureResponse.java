/*
 * Pairs a response APDU with a session key and recovers the plaintext from it. decryptData parses
 * the data field as one DO'86', decodes its length in short or long form and checks the padding
 * indicator byte. The bytes that remain then go through SecureMessaging's 3DES-CBC decryption and
 * unpadding.
 */
package app.cert;

import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;

import app.codec.segment.ResponseApdu;

/**
 * A residence card answer to a secure READ BINARY: DO'86' holding the padding indicator 01 and
 * the data enciphered with 3DES-CBC under the 16-byte session key.
 */
public final class SecureResponse {
    public final ResponseApdu response;
    public final byte[] key;

    public SecureResponse(ResponseApdu response, byte[] key) {
        this.response = response;
        this.key = key;
    }

    /** Deciphers the value of DO'86' and strips its ISO/IEC 9797-1 padding. */
    public byte[] decryptData() throws IOException {
        byte[] data = response.data;
        if (data.length < 2 || (data[0] & 0xFF) != 0x86) {
            throw new IOException("Missing DO'86' in Response APDU");
        }
        int pos = 1;
        int length = data[pos++] & 0xFF;
        // Short form 00 to 7F is the length itself; 81 takes one following byte and 82 two, e.g.
        // 82 01 08 gives 264.
        if (length > 0x80) {
            // long form: 81 xx or 82 xx xx
            int lengthOfLength = length & 0x7F;
            if (lengthOfLength > 2 || data.length < pos + lengthOfLength) {
                throw new IOException("invalid length of DO'86'");
            }
            length = 0;
            for (int i = 0; i < lengthOfLength; i++) {
                length = (length << 8) + (data[pos++] & 0xFF);
            }
        } else if (length == 0x80) {
            throw new IOException("indefinite length");
        }
        // length counts the indicator byte plus the ciphertext, so 0 is rejected, and it must fit
        // in the bytes after the length field; the first value byte must be 01.
        if (length < 1 || length > data.length - pos || (data[pos] & 0xFF) != 0x01) {
            throw new IOException("DO'86' malformed");
        }
        // Skips the indicator byte: with length 17 at pos 2, bytes 3 up to 19 exclusive, 16 bytes,
        // are deciphered.
        byte[] encrypted = Arrays.copyOfRange(data, pos + 1, pos + length);
        byte[] decrypted = SecureMessaging.tripleDesCbc(encrypted, key, Cipher.DECRYPT_MODE);
        return SecureMessaging.unpad(decrypted);
    }
}
