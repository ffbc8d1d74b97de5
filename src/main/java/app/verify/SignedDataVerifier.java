/*
 * Verifies a signed data group read from entries and returns result 1 on success. It returns 2
 * when the signature or data group file is missing or a signature or hash does not match, and 3
 * when the certificate's own signature fails. It first parses the certificate file into a
 * CertificateBundle, then checks the SHA256withRSA signature in the signature file against a byte
 * range of that same file. Next it RSA-decrypts an encrypted hash list from the data group and
 * compares three SHA-256 hashes with fixed byte ranges of the data group file. Only after all of
 * these pass does it call verifySignature on the certificate.
 */
package app.verify;

import app.cert.DataStore;
import app.codec.segment.ResponseApdu;
import app.card.CardKeys;
import app.result.VerificationResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SignedDataVerifier extends DataStore {
    
    static {
        // Adds the BouncyCastle provider when the class loads; the check avoids registering it a
        // second time.
        if (Security.getProvider("BC") == null)
            // Registers BouncyCastle to Java's security library
            Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * @return result 1 when everything verifies, 2 when the signature or a hash does not verify, 3 when the certificate does not verify
     */
    public final VerificationResult verify() throws IOException {
        // 証明書ファイルの読み取り
        var returnData = entries.get("D3921000310001010402/0004");
        if (returnData == null) throw new FileNotFoundException("file not found");
        // A missing certificate file throws here instead of producing a result code.
        var certs = new CertificateBundle(returnData);

        byte[] signatureValue = null;
        try {
            // Reads the signature file
            returnData = entries.get("D3921000310001010402/0005");
            // From here returnData holds the signature file, and the signed-range step below also
            // reads it.
            if (returnData == null) throw new FileNotFoundException("file not found");
            
            var tlv = (new ResponseApdu((byte) 0, returnData, 3)).readTlv(); // Reads the TLVs within the file

            var sub = new ResponseApdu((byte) 0, tlv.value, 3);
            for (;;) {
                var node = sub.readTlv();
                if (node == null) break;
                byte[] data = node.value;        

                int tag2 = node.tag;
                switch (tag2)
                {
                    // Tag 0x43 holds the signature value; a later occurrence replaces an earlier
                    // one.
                    case 0x43:
                        signatureValue = data;
                        break;
                    default:
                        // Do nothing if other tags exists
                        break;
                }
            }
        }
        catch (FileNotFoundException ex) {
            return new VerificationResult(2);
        }

        // This key is rebuilt from the certificate's DER integers, and both the signature check
        // and the hash-list decryption depend on it.
        PublicKey key = certs.publicKey();
        boolean isValid;
        try {
            // Verifies the signature with the public key
            var verifyObj = Signature.getInstance("SHA256withRSA");
            verifyObj.initVerify(key);

            // Reads the signature target
            byte[] targetData = null;
            try {
                // The signed bytes are the signature file minus its first 5 and last 261 bytes, so
                // for a 600-byte file that is bytes 5 to 339. A file shorter than 266 bytes makes
                // copyOfRange throw, which leaves targetData null.
                targetData = Arrays.copyOfRange(returnData, 5, returnData.length - 5 - 256);
            }
            catch (Exception ex) { }

            if (targetData == null) throw new IOException("invalid signature target");

            verifyObj.update(targetData);
            isValid = verifyObj.verify(signatureValue);
        }
        catch (Exception ex) { throw new IOException(ex); }
        if (!isValid) return new VerificationResult(2);

        byte[] chunk1 = null;
        byte[] chunk2 = null;
        byte[] chunk3 = null;
        byte[] encrypted = null;

        try {
            // Reads the data group
            returnData = entries.get("D3921000310001010402/0002");
            // returnData now holds the data group file, and every hash range below indexes into
            // it.
            if (returnData == null) throw new FileNotFoundException("file not found");

            var tlv = (new ResponseApdu((byte) 0, returnData, 3)).readTlv(); // Reads the data group in full
            
            var sub = new ResponseApdu((byte) 0, tlv.value, 3);
            for (;;) {
                var node = sub.readTlv();
                if (node == null) break;
                int recordTag = node.tag;
                byte[] data = node.value;
                
                switch (recordTag) {
                    case 0x22:
                    case 0x23:
                    case 0x29: {
                        // These three record types are not used.
                        break;
                    }
                    case 0x25:
                        chunk1 = data;
                        break;
                    case 0x26:
                        chunk2 = data;
                        break;
                    case 0x27:
                        chunk3 = data;
                        break;
                    case 0x28:
                        encrypted = data; // encrypted hash list
                        break;
                    default:
                        break;
                }
            }
        }
        catch (FileNotFoundException ex) {
            return new VerificationResult(2);
        }

        // Decrypts the hash list and compares its three hashes with the data group
        PublicKey key1 = certs.publicKey();
        try {
            var decryptObj = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            decryptObj.init(Cipher.DECRYPT_MODE, key1);
            // The hash list is recovered by RSA decryption with the certificate's public key; a
            // missing tag 0x28 or a bad block ends in the outer catch as IOException.
            var decrypted = decryptObj.doFinal(encrypted);

            // Checks the fixed prefix in front of the three hashes
            var hashInfo = CardKeys.toHex("", Arrays.copyOfRange(decrypted, 0, 19));
            // The first 19 decrypted bytes must equal this fixed prefix; the three 32-byte hashes
            // follow at offsets 19, 51 and 83.
            if (!hashInfo.equals("3071300D060960864801650304020105000460")) throw new IOException("unexpected prefix: ".concat(hashInfo));

            // First hash
            var textToVerify = Arrays.copyOfRange(decrypted, 19, 51);
            byte[] hashedData = null;
            try {
                // The first range is bytes 26 up to 311 of the data group file, which is 285
                // bytes. If the slice or the digest fails, hashedData stays null, the comparison
                // below is false, and the result is 2.
                var selected = Arrays.copyOfRange(returnData, 26, 311);
                
                var sha256 = MessageDigest.getInstance("SHA256");
                sha256.update(selected);
                hashedData = sha256.digest();
            }
            catch (Exception ex) { }
            isValid = Arrays.equals(textToVerify, hashedData);
            if (!isValid) return new VerificationResult(2);

            // Second hash
            textToVerify = Arrays.copyOfRange(decrypted, 51, 83);
            hashedData = null;
            try {
                // The second range starts at 311 and spans both chunk lengths plus 10, so chunks
                // of 100 and 50 bytes give bytes 311 to 471. A missing chunk makes the length
                // lookup throw, which also gives result 2.
                var selected = Arrays.copyOfRange(returnData, 311, chunk1.length + 10 + chunk2.length + 311);
                
                var sha256 = MessageDigest.getInstance("SHA256");
                sha256.update(selected);
                hashedData = sha256.digest();
            }
            catch (Exception ex) { }
            isValid = Arrays.equals(textToVerify, hashedData);
            if (!isValid) return new VerificationResult(2);

            // Third hash
            textToVerify = Arrays.copyOfRange(decrypted, 83, 115);
            hashedData = null;
            try {
                // start is the end of the second range (311 + 10 = 321); continuing the example it
                // is 471, and a 40-byte third chunk makes the range 471 to 516.
                int start = chunk1.length + 321 + chunk2.length;
                var selected = Arrays.copyOfRange(returnData, start, chunk3.length + 5 + start);
                
                var sha256 = MessageDigest.getInstance("SHA256");
                sha256.update(selected);
                hashedData = sha256.digest();
            }
            catch (Exception ex) { }
            isValid = Arrays.equals(textToVerify, hashedData);
            if (!isValid) return new VerificationResult(2);
        }
        catch (Exception ex) { throw new IOException(ex); }

        // Verifies the signature certificate
        if (!certs.verifySignature()) return new VerificationResult(3);
        
        return new VerificationResult(1);
    } // END of method
}
