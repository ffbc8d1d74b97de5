/*
 * Performs the key agreement with the card and then protects traffic with the resulting session
 * keys. The constructor takes the card's challenge and draws the terminal's random values.
 * buildMutualAuth turns these into an authenticated cryptogram. After the card's reply is stored
 * in responseData, verifyResponse checks it and derives encKey and macKey. wrapCommand and
 * unwrapResponse then share a single sequence counter, and each call advances it by one, so calls
 * must follow the order of the exchange.
 */
package app.cert;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.util.encoders.Hex;

import app.card.CardKeys;
import app.codec.segment.ResponseApdu;

public final class SecureMessaging {
    /**
     * Appended to the key seed before hashing in deriveKey: the first value yields encKey and the
     * second yields macKey.
     */
    public static final byte[] encDiversifier = Hex.decode("00000001");
    public static final byte[] macDiversifier = Hex.decode("00000002");

    public final Keys cardKeys;
    public final byte[] rndIfd; // Also denoted as RND.IFD
    public final byte[] rndIcc;
    public final byte[] kIfd;
    /**
     * When true, deriveKey gives every key byte odd DES parity. The constructor turns it on.
     */
    public boolean parityAdjust;

    /**
     * The card's reply to the buildMutualAuth block. It must be set before verifyResponse, and
     * also before wrapCommand or unwrapResponse, which call verifyResponse while the keys are
     * still null.
     */
    public byte[] responseData;
    public byte[] encKey;
    public byte[] macKey;
    // K.IFD xor K.ICC, set by verifyResponse: the residence card's session key
    public byte[] verifyBlock;

    public Long sequenceCounter;

    /**
     * rnd is the card's challenge and is stored without copying. It must be 8 bytes, or the
     * comparison in verifyResponse fails. RND.IFD (8 bytes) and K.IFD (16 bytes) are drawn freshly
     * for each instance.
     */
    public SecureMessaging(Keys keys, byte[] rnd) {
        cardKeys = keys;
        rndIcc = rnd;
        parityAdjust = true;

        byte[] b8 = new byte[8];
        new SecureRandom().nextBytes(b8);
        rndIfd = b8;

        byte[] b16 = new byte[16];
        new SecureRandom().nextBytes(b16);
        kIfd = b16;
    }

    /**
     * Counts the seven upper bits of each byte (for j = 8 the shift already yields zero), then
     * sets the lowest bit so the byte has an odd number of ones. For example, 0x00 becomes 0x01,
     * and 0x03 becomes 0x02.
     */
    public static byte[] addOddParity(byte[] bytes) {
        byte[] output = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;

            int cnt = 0;
            for (int j = 1; j <= 8; j++) { // Skiping the LSB
                cnt += b >> j & 1; // Counting bits
            }

            // Setting the LSB so that the parity is odd
            b &= 0b11111110;
            if (cnt % 2 == 0) {
                b += 1;
            }

            output[i] = (byte) b;
        }

        return output;
    }

    /**
     * Hashes k followed by the diversifier with SHA-1 and keeps the first 16 of the 20 bytes as
     * two 8-byte DES halves. The result is therefore a 16-byte two-key 3DES key, whatever the
     * length of k.
     */
    public static byte[] deriveKey(byte[] k, byte[] diversifier, boolean parityAdjust) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        byte[] kPrime = ByteBuffer.allocate(k.length + diversifier.length).put(k).put(diversifier).array();
        byte[] kk = digest.digest(kPrime);

        byte[] k1;
        byte[] k2;

        if (parityAdjust) {
            k1 = addOddParity(Arrays.copyOfRange(kk, 0, 8));  //  first 8 bytes
            k2 = addOddParity(Arrays.copyOfRange(kk, 8, 16));  // last 8 bytes
        }
        else {
            k1 = Arrays.copyOfRange(kk, 0, 8);  //  first 8 bytes
            k2 = Arrays.copyOfRange(kk, 8, 16);  // last 8 bytes
        }

        return ByteBuffer.allocate(k1.length + k2.length).put(k1).put(k2).array();
    }

    /**
     * Single DES in CBC mode with no padding and no IV parameter. The input must be whole 8-byte
     * blocks and the key must be exactly 8 bytes, or IllegalArgumentException is thrown.
     */
    public static byte[] desCbc(byte[] input, byte[] key, int mode) {
        if ( input.length % 8 != 0 ) {
            throw new IllegalArgumentException("invalid input length");
        }
        if ( key.length != 8 ) {
            throw new IllegalArgumentException("invalid key length");
        }

        BlockCipher engine = new DESEngine();
        DefaultBufferedBlockCipher cipher = new DefaultBufferedBlockCipher(CBCBlockCipher.newInstance(engine));

        // Initialize the cipher with key.
        boolean forEncryption = mode == Cipher.ENCRYPT_MODE;
        CipherParameters dParams = new DESParameters(key);
        cipher.init(forEncryption, dParams);

        byte[] output = new byte[cipher.getOutputSize(input.length)];
        cipher.processBytes(input, 0, input.length, output, 0);
        return output;
    }

    /**
     * Builds an 8-byte MAC in three steps: a CBC-MAC over every block with the first key half,
     * then a DES decryption with the second half, then a re-encryption with the first half.
     * Callers must pad the input beforehand with padIso9797.
     */
    public static byte[] retailMac(byte[] input, byte[] key) {
        if ( input.length % 8 != 0 ) {
            throw new IllegalArgumentException("invalid input length");
        }
        if ( key.length != 16 ) {
            throw new IllegalArgumentException("invalid key length");
        }

        byte[] k0 = Arrays.copyOf(key, 8);
        byte[] k1 = Arrays.copyOfRange(key, 8, 16);
        int len = input.length;

        // Step 1
        BlockCipher c1 = new DESEngine();
        Mac mac = new CBCBlockCipherMac(c1, 64);
        CipherParameters params = new DESParameters(k0);
        mac.init(params);

        for (int chunk = 0; chunk < len / 8; chunk++) {
            mac.update(input, chunk * 8, 8);
        }

        byte[] y1 = new byte[8];
        mac.doFinal(y1, 0);

        // Step 2
        byte[] y2 = desCbc(y1, k1, Cipher.DECRYPT_MODE);

        // Step 3
        byte[] y3 = desCbc(y2, k0, Cipher.ENCRYPT_MODE);
        return y3;
    }

    /**
     * Always adds 1 to 8 bytes: 0x80 followed by zeros. Aligned input therefore grows by a full
     * block, so 32 bytes become 40 and 13 bytes become 16.
     */
    public static byte[] padIso9797(byte[] data) {
        int len = data.length;
        int padding = 8 - len % 8;
        byte[] padded = Arrays.copyOf(data, len + padding);

        for (int i = 0; i < padding; i++) {
            if (i == 0) {
                padded[len + i] = (byte) 0x80; // 10000000
            }
            else {
                padded[len + i] = 0x00;
            }
        }

        return padded;
    }

    /**
     * 3DES in CBC mode over whole 8-byte blocks, with no padding. The key length is not checked
     * here. Callers pass either cardKeys' encryption key or a 16-byte key from deriveKey.
     */
    public static byte[] tripleDesCbc(byte[] input, byte[] key, int mode) {
        if ( input.length % 8 != 0 ) {
            throw new IllegalArgumentException("invalid input length");
        }

        final BlockCipher cipher = new DESedeEngine();
        final DefaultBufferedBlockCipher c = new DefaultBufferedBlockCipher(CBCBlockCipher.newInstance(cipher));

        boolean forEncryption = mode == Cipher.ENCRYPT_MODE;

        final CipherParameters dParams = new DESedeParameters(key);
        c.init(forEncryption, dParams);

        final byte[] output = new byte[c.getOutputSize(input.length)];
        c.processBytes(input, 0, input.length, output, 0);
        return output;
    }

    /**
     * Drops trailing zero bytes and cuts at the 0x80 before them, so AA 80 00 00 becomes AA. If
     * any other byte precedes the zeros, the array is returned whole. An empty or all-zero array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] unpad(byte[] padded) {
        int originalLen = padded.length;

        // Skipping the trailing zero bytes
        int idxLastByte = padded.length - 1;
        while (idxLastByte >= 0 && (padded[idxLastByte] & 0xFF) == 0x00) {
            originalLen--;
            idxLastByte--;
        }

        originalLen--;
        if ((padded[originalLen] & 0xFF) == 0x80) {
            return Arrays.copyOf(padded, originalLen);
        }

        // No padding to be removed.
        return padded;
    }

    /**
     * On success, encKey and macKey are replaced. Any mismatch throws IOException before they are
     * assigned.
     */
    public final void verifyResponse() throws IOException {
        // verifyResponse shall not be called before the response data is set.
        if (responseData == null) {
            throw new IllegalStateException("the response data has not been set");
        }

        // step 1
        byte[] m1 = Arrays.copyOf(responseData, 32);
        byte[] m1Padded = padIso9797(m1);
        byte[] mac = retailMac(m1Padded, cardKeys.getMacKey());
        byte[] responseMac = Arrays.copyOfRange(responseData, 32, 40);
        if (!Arrays.equals(mac, responseMac)) {
            throw new IOException("the MAC value is not correct");
        }

        // step 2
        byte[] decrypted = tripleDesCbc(Arrays.copyOf(responseData, 32), cardKeys.getEncryptionKey(), Cipher.DECRYPT_MODE);

        byte[] rndIcc = Arrays.copyOf(decrypted, 8);
        if (!Arrays.equals(this.rndIcc, rndIcc)) {
            throw new IOException("the RND.ICC value is not correct");
        }

        byte[] rndIfd = Arrays.copyOfRange(decrypted, 8, 16);
        if (!Arrays.equals(this.rndIfd, rndIfd)) {
            throw new IOException("the RND.IFD value is not correct");
        }

        byte[] kIcc = Arrays.copyOfRange(decrypted, 16, 32);
        if (kIfd.length != kIcc.length) {
            throw new IllegalArgumentException("byte arrays have different lengths");
        }
        // Each side contributes 16 random bytes. Their XOR is the shared seed from which both
        // session keys are derived.
        byte[] kSeed = new byte[kIfd.length];
        for (int i = 0; i < kIfd.length; i++) {
            kSeed[i] = (byte) (kIfd[i] ^ kIcc[i]);
        }

        verifyBlock = kSeed;
        encKey = deriveKey(kSeed, encDiversifier, parityAdjust);
        macKey = deriveKey(kSeed, macDiversifier, parityAdjust);
    }

    /**
     * Encrypts RND.IFD, RND.ICC and K.IFD (8+8+16 = 32 bytes) and appends the MAC of the padded
     * cryptogram. The result is the 40-byte layout that verifyResponse expects in the card's
     * reply.
     */
    public final byte[] buildMutualAuth() {
        // step 1
        byte[] input = ByteBuffer.allocate(rndIfd.length + rndIcc.length + kIfd.length).put(rndIfd).put(rndIcc).put(kIfd).array();
        byte[] encrypted = tripleDesCbc(input, cardKeys.getEncryptionKey(), Cipher.ENCRYPT_MODE);

        // step 2
        byte[] encryptedP = padIso9797(encrypted);
        byte[] mac = retailMac(encryptedP, cardKeys.getMacKey());

        return ByteBuffer.allocate(encrypted.length + mac.length).put(encrypted).put(mac).array();
    }

    /**
     * Computed only once: the last 4 bytes of RND.ICC followed by the last 4 of RND.IFD, read as a
     * big-endian long. For example, the tails 01 02 03 04 and 05 06 07 08 give 0x0102030405060708.
     */
    public final long initSequenceCounter() {
        if ( sequenceCounter == null ) {
            byte[] b = ByteBuffer.allocate(8).put(rndIcc, 4, 4).put(rndIfd, 4, 4).array();
            sequenceCounter = ByteBuffer.wrap(b).getLong();
        }

        return sequenceCounter;
    }

    public final MacProtectedApdu wrapCommand(CommandApdu apdu) throws IOException {
        if ( sequenceCounter == null ) {
            initSequenceCounter();
        }

        if ( encKey == null || macKey == null ) {
            verifyResponse();
        }

        // The counter is advanced before use, so starting from S the first command is protected
        // with S+1.
        sequenceCounter += 1;

        return new MacProtectedApdu(apdu, encKey, macKey, sequenceCounter);
    }

    public final ResponseApdu unwrapResponse(ResponseApdu apdu) throws IOException {
        if ( sequenceCounter == null ) {
            initSequenceCounter();
        }

        if ( encKey == null || macKey == null ) {
            verifyResponse();
        }

        // The counter is already set at this point, so this keeps its value. The pre-increment
        // below gives the response the next number, for example S+2 after a command sent with S+1.
        sequenceCounter = initSequenceCounter();

        KeyedApdu scApdu = new KeyedApdu(apdu, encKey, macKey, ++sequenceCounter);
        ResponseApdu response = scApdu;

        // Checking whether the statusCode is success
        if (!response.isSuccess()) {
            return response;
        }

        byte[] data = response.data;

        int pos;

        // Whole DO'87' object, empty when absent
        byte[] do87 = new byte[0];
        // Value of DO'87', null when absent
        byte[] do87Content;

        if (data.length == 0) {
            throw new IOException("too short data size");
        }

        // Checking if DO'87' is present
        byte first = data[0];
        // DO'87' holds the encrypted data and is optional. When it is absent, DO'99' is expected
        // at offset 0 and the result carries only the status.
        if ((first & 0xFF) == 0x87) {
            int tagSize;
            if ((first & 0x1F) == 0x1F) {
                if (data.length < 2 || (data[1] & 0x80) != 0) {
                    throw new IOException("unexpected tag size");
                }
                tagSize = 2;
            } else {
                tagSize = 1;
            }

            int valueStart = tagSize + 1;
            if (data.length < valueStart) {
                throw new IOException("invalid data size");
            }

            byte lengthByte = data[tagSize];
            // Lengths follow BER. A byte below 0x80 is the length itself, 0x80 is refused, and
            // 0x81 to 0x84 give the count of big-endian length bytes that follow; 82 01 00 means
            // 256. Four length bytes can overflow to a negative value, which the sign test below
            // rejects.
            int length = lengthByte & 0xFF;
            if (length == 0x80) {
                throw new IOException("indefinite length");
            }

            if (length > 0x7F) {
                int lengthOfLength = lengthByte & 0x7F;
                if (lengthOfLength > 4) {
                    throw new IOException("too long length of length");
                }
                if (data.length < tagSize + lengthOfLength + 1) {
                    throw new IOException("too short data size");
                }

                length = 0;
                for (int j = 0; j < lengthOfLength; j++) {
                    length = (length << 8) + (data[valueStart + j] & 0xFF);
                }
                valueStart += lengthOfLength;
            }

            if (length < 0 || length > data.length - valueStart) {
                throw new IOException("invalid data size");
            }

            pos = valueStart + length;
            // do87 keeps the whole TLV because that exact encoding enters the MAC. The value's
            // leading 0x01 is stripped only before decryption.
            do87 = Arrays.copyOf(data, pos);
            if (length == 0 || (do87[valueStart] & 0xFF) != 0x01) {
                throw new IllegalStateException("DO\'87\' malformed: " + CardKeys.toHex("", data));
            }

            do87Content = Arrays.copyOfRange(do87, valueStart, pos);
        } else {
            do87Content = null;
            pos = 0;
        }

        if (pos >= data.length - 1) {
            throw new IOException("too short data size");
        }

        // Checking if DO'99' is present
        if ((data[pos] & 0xFF) != 0x99) {
            throw new IllegalStateException("Missing DO\'99\' in Response APDU: " + CardKeys.toHex("", data));
        }

        byte[] do99 = Arrays.copyOfRange(data, pos, data.length - 1);

        int tagSize;
        if ((do99[0] & 0x1F) == 0x1F) {
            if (do99.length < 2 || (do99[1] & 0x80) != 0) {
                throw new IOException("unexpected tag size");
            }
            tagSize = 2;
        } else {
            tagSize = 1;
        }

        int valueStart = tagSize + 1;
        if (do99.length < valueStart) {
            throw new IOException("invalid data size");
        }

        byte lengthByte = do99[tagSize];
        int length = lengthByte & 0xFF;
        if (length == 0x80) {
            throw new IOException("indefinite length");
        }

        if (length > 127) {
            int numOfLengthBytes = 127 & lengthByte;
            if (numOfLengthBytes > 4) {
                throw new IOException("too long length of length");
            }
            if (do99.length < tagSize + numOfLengthBytes + 1) {
                throw new IOException("too short data size");
            }

            length = 0;
            for (int j = 0; j < numOfLengthBytes; j++) {
                length = (length << 8) + (do99[valueStart + j] & 0xFF);
            }
            valueStart += numOfLengthBytes;
        }

        if (length < 0 || length > data.length - pos - valueStart) {
            throw new IOException("invalid data size");
        }

        int do99End = valueStart + length + pos;
        // statusTLV is the complete DO'99' encoding. It supplies sw1 and sw2 for the final APDU
        // and is also MAC input. A failing status in it is returned before the MAC is checked.
        byte[] statusTLV = Arrays.copyOfRange(data, pos, do99End);
        ResponseApdu statusResponse = new ResponseApdu((byte) 0, statusTLV, 2);

        if (!statusResponse.isSuccess()) {
            return statusResponse;
        }

        byte sw1 = (byte) statusResponse.sw1;
        byte sw2 = (byte) statusResponse.sw2;

        // Checking if DO'8E' is present
        pos = do99End;
        if (data.length - pos < 2) {
            throw new IOException("too short data size");
        }
        first = data[pos];

        if ((first & 0xFF) != 0x8E) {
            throw new IllegalStateException("DO\'8E\' is mandatory, when DO\'87\' or DO\'99\' is present");
        }

        pos++;

        first = data[pos];
        int macLen = first & 0xFF;
        pos++;

        if (macLen > data.length - pos) {
            throw new IOException("invalid data size");
        }

        byte[] cc = Arrays.copyOfRange(data, pos, macLen + pos);

        // Verify the checksum
        ByteBuffer bb = ByteBuffer.allocate(do87.length + 8 + statusTLV.length).putLong(scApdu.sendSequenceCounter).put(do87).put(statusTLV);
        byte[] checksumInput = bb.array();
        byte[] checksumInputP = padIso9797(checksumInput);

        byte[] mac = retailMac(checksumInputP, scApdu.macKey);
        if (!Arrays.equals(cc, mac)) {
            throw new IllegalStateException("Checksum is incorrect. CC: " + CardKeys.toHex("", mac) + ", DO\'8E\' data: "
                    + CardKeys.toHex("", cc));
        }

        byte[] payload = new byte[0];

        if ( do87Content != null ) {
            byte[] encrypted = Arrays.copyOfRange(do87Content, 1, do87Content.length);
            byte[] decrypted = tripleDesCbc(encrypted, scApdu.encryptionKey, Cipher.DECRYPT_MODE);
            payload = unpad(decrypted);
        }

        // Returns the decrypted, unpadded payload followed by the two status bytes taken from
        // DO'99'.
        byte[] newData = ByteBuffer.allocate(payload.length + 2).put(payload).put(sw1).put(sw2).array();
        return new ResponseApdu((byte) 0, newData, 2);
    }
}
