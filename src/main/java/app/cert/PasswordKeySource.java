/*
 * Derives key material from a password. Both key getters and computeKeySeed return the first 16
 * bytes of the password's SHA-1 digest. deriveKey encrypts the password followed by 80 00 00 00
 * with triple DES under a key built from a given seed.
 */
package app.cert;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;

public final class PasswordKeySource extends Keys {
    public final String password;

    public PasswordKeySource(String password) {
        // Upper-cased with a fixed locale, so the same input gives the same bytes under any device
        // locale.
        this.password = password.toUpperCase(Locale.US);
    }

    public final byte[] deriveKey(byte[] keySeed) {
        byte[] cBytes = {(byte) 0x80, 0x00, 0x00, 0x00};
        // getBytes uses the platform default charset, here and in computeKeySeed.
        byte[] passwordBytes = this.password.getBytes();

        byte[] data = ByteBuffer.allocate(passwordBytes.length + cBytes.length).put(passwordBytes).put(cBytes).array();
        int keySeedLength = 8;
        byte[] keySeedLead = Arrays.copyOfRange(keySeed, 0, keySeedLength);
        // The first 8 seed bytes are appended, so a 16-byte seed K1 K2 becomes the 24-byte key K1
        // K2 K1.
        byte[] keySeedFull = ByteBuffer.allocate(keySeed.length + keySeedLength).put(keySeed).put(keySeedLead).array();
        return SecureMessaging.tripleDesCbc(data, keySeedFull, Cipher.ENCRYPT_MODE);
    }

    @Override
    public final byte[] getEncryptionKey() {
        return computeKeySeed();
    }

    @Override
    public final byte[] getMacKey() {
        return computeKeySeed();
    }

    @Override
    public final byte[] computeKeySeed() {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        byte[] result = messageDigest.digest(password.getBytes());
        return Arrays.copyOf(result, 16);
    }
}
