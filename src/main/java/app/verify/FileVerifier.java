package app.verify;

import app.cert.CertificateProfile;
import app.cert.ChipReader;
import app.cert.DataStore;
import app.result.VerificationResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

/**
 * Each file is looked up in entries by a fixed path string; a missing file throws
 * FileNotFoundException.
 */
public final class FileVerifier extends DataStore {
    
    /**
     * @throws IOException if the file is missing or invalid
     */
    public final CertificateProfile openAttributesFile() throws IOException {
        var returnData = entries.get("D3921000310001010408/0002");
        if (returnData == null) throw new FileNotFoundException("file not found");
        return new CertificateProfile(returnData);
    }
    
    /**
     * @throws IOException if the file is missing or invalid
     */
    public final CertificateBundle openCertificates() throws IOException {
        var returnData = entries.get("D3921000310001010408/0004");
        if (returnData == null) throw new FileNotFoundException("file not found");
        return new CertificateBundle(returnData);
    }
    
    /**
     * @throws FileNotFoundException the file does not exist
     */
    public final ChipReader openMyNumberFile() throws FileNotFoundException {
        var returnData = entries.get("D3921000310001010408/0001");
        if (returnData == null) throw new FileNotFoundException("file not found");
        return new ChipReader(returnData);
    }

    /**
     * @return result 1 when everything verifies, 2 when the text signature does not verify, 3 when the certificate does not verify
     */
    public final VerificationResult verify() throws IOException {
        var returnData = entries.get("D3921000310001010408/0003");
        if (returnData == null) throw new FileNotFoundException("file not found");
        var signature = new TextSignature(returnData);

        boolean verified = false;
        // Leaving this block by break or by a failed hash match leaves verified false, which
        // yields result 2.
        check: {
            ChipReader file;
            try {
                // Reads the My Number file; a missing file leaves the result unverified
                file = openMyNumberFile();
            }
            catch (FileNotFoundException ex) { break check; }

            // Compares the hash of the file with the one in the signature
            byte[] digested = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA256");
                digest.update((byte[]) file.payload);
                digested = digest.digest();
            }
            catch (NoSuchAlgorithmException ex) { }

            // The chain is: hash of the key file, then the attribute hash, then the RSA signature;
            // each step runs only if the one before matched.
            if (Arrays.equals(signature.idHash, digested)) {
                CertificateProfile profile;
                try {
                    // Reads the property information file; a missing file leaves the result unverified
                    profile = openAttributesFile();
                }
                catch (FileNotFoundException ex) { break check; }

                if (Arrays.equals(signature.attributeHash, (byte[]) profile.attributesDigest)) {
                    // Reads the certificates
                    PublicKey key = openCertificates().publicKey();

                    try {
                        // Verifies the signature
                        var verifyObj = Signature.getInstance("SHA256withRSA");
                        verifyObj.initVerify(key);
                        // Only the first 70 bytes of the signature file's outer value are signed;
                        // see TextSignature.
                        verifyObj.update(signature.header);
                        verified = verifyObj.verify(signature.signature);
                    }
                    catch (Exception ex) { throw new IOException(ex); }
                }
            }
        }

        // The certificate is checked only after the text signature passes, so result 3 means the
        // text signature verified.
        if (!verified) return new VerificationResult(2);

        // Verifies the signature of the certificate
        if (!openCertificates().verifySignature()) return new VerificationResult(3);
        return new VerificationResult(1);
    }
}
