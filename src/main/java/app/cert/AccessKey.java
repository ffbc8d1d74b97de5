/*
 * Turns a document number and two dates into the key seed and the encryption and MAC keys. Each
 * key getter recomputes the seed from the stored fields and passes it to SecureMessaging.deriveKey
 * with its own diversifier.
 */
package app.cert;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The passport's basic access control key (ICAO 9303 part 11): the key seed is the first 16 bytes
 * of SHA-1 over the document number, date of birth and date of expiry, each followed by its check
 * digit; the encryption and MAC keys are derived from the seed.
 */
public final class AccessKey extends Keys {
    public final String documentNumber;
    public final String birthDate;
    public final String expiryDate;

    /**
     * The dates are YYMMDD. A document number shorter than the nine characters of its MRZ field is
     * filled with '<' as in the MRZ.
     */
    public AccessKey(String documentNumber, String birthDate, String expiryDate) {
        // A number longer than nine characters is kept whole; only shorter ones are filled.
        StringBuilder number = new StringBuilder(documentNumber);
        while (number.length() < 9) {
            number.append('<');
        }
        this.documentNumber = number.toString();
        this.birthDate = birthDate;
        this.expiryDate = expiryDate;
    }

    /**
     * The MRZ check digit: character values (digits as such, A to Z as 10 to 35, '<' as 0)
     * weighted 7, 3, 1 in turn, summed modulo 10.
     */
    private static char checkDigit(String field) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            int value;
            if (c >= '0' && c <= '9') {
                value = c - '0';
            } else if (c >= 'A' && c <= 'Z') {
                value = c - 'A' + 10;
            } else {
                value = 0;
            }
            // Example: "520727" gives 5*7 + 2*3 + 0*1 + 7*7 + 2*3 + 7*1 = 103, so the digit is 3;
            // lower-case letters and other characters also count as 0.
            sum += value * weights[i % 3];
        }
        return (char) ('0' + sum % 10);
    }

    @Override
    public byte[] getEncryptionKey() {
        return SecureMessaging.deriveKey(computeKeySeed(), SecureMessaging.encDiversifier, true);
    }

    @Override
    public byte[] getMacKey() {
        return SecureMessaging.deriveKey(computeKeySeed(), SecureMessaging.macDiversifier, true);
    }

    @Override
    public byte[] computeKeySeed() {
        // With a nine-character number and six-digit dates the string is 9 + 1 + 6 + 1 + 6 + 1 =
        // 24 characters.
        String mrzInformation = documentNumber + checkDigit(documentNumber)
                + birthDate + checkDigit(birthDate)
                + expiryDate + checkDigit(expiryDate);
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is an algorithm every Java platform must provide, so this path is not expected
            // to run.
            throw new RuntimeException(e);
        }
        byte[] hash = sha1.digest(mrzInformation.getBytes(StandardCharsets.US_ASCII));
        // A SHA-1 digest is 20 bytes; the last 4 are dropped.
        return Arrays.copyOf(hash, 16);
    }
}
