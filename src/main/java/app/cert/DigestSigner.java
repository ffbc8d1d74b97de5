/*
 * Signs a message digest with a key held on a card reached through a PassportReader. The
 * constructor maps a signature name such as SHA256withRSA to its digest and opens a MessageDigest.
 * Callers feed that digest through the public field before calling sign. sign finishes the digest,
 * wraps it in a DER DigestInfo, and sends it to the card along the route chosen by keyType.
 */
package app.cert;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public final class DigestSigner {

    /**
     * Only these four RSA signature names are recognised. Any other name maps to null, and the
     * constructor then throws when it calls MessageDigest.getInstance.
     */
    public final static HashMap digestNames = new HashMap();
    static {
        digestNames.put("SHA1withRSA",    "SHA-1");
        digestNames.put("SHA256withRSA",  "SHA-256");
        digestNames.put("SHA384withRSA",  "SHA-384");
        digestNames.put("SHA512withRSA",  "SHA-512");
    }


    public final PassportReader key;
    public final int keyType;

    public final String algorithm;
    public final MessageDigest messageDigest;



    public DigestSigner(PassportReader key, int keyType, String algorithm) throws
    NoSuchAlgorithmException {
            this.key = key;
            this.keyType = keyType;
            this.algorithm = (String) digestNames.get(algorithm);
            this.messageDigest = MessageDigest.getInstance(this.algorithm);
    }


    /**
     * Set by each sign call, so after signing they hold the last digest and its DigestInfo
     * encoding.
     */
    public byte[] digestValue;
    public byte[] digestInfo;

    public final byte[] sign(String secret) throws
    CounterException, IOException, NoSuchAlgorithmException {
        // digest() also resets messageDigest, so each sign call consumes the data fed since the
        // previous one.
        this.digestValue = this.messageDigest.digest();
        ASN1ObjectIdentifier oid = null;
        switch (this.algorithm) {
            case "SHA-1":
            oid = new ASN1ObjectIdentifier("1.3.14.3.2.26");
            break;
            case "SHA-256":
            oid = NISTObjectIdentifiers.id_sha256;
            break;
            case "SHA-384":
            oid = NISTObjectIdentifiers.id_sha384;
            break;
            case "SHA-512":
            oid = NISTObjectIdentifiers.id_sha512;
            break;
            default:
            throw new NoSuchAlgorithmException("unknown algorithm: " + this.algorithm);
        }
        AlgorithmIdentifier alg = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
        // The DigestInfo carries the algorithm identifier with NULL parameters, the form that RSA
        // PKCS#1 v1.5 signatures expect.
        this.digestInfo = new DigestInfo(alg, this.digestValue).getEncoded();
        PassportReader key = this.key;
        switch (this.keyType) {
            case 1:
                byte[] digestInfo = this.digestInfo;
                // Key type 1 verifies secret as the PIN before selecting the signing file.
                key.channel.selectEf("00 18");
                key.channel.verifyPin(128, secret);
                CardChannel channel = key.channel;
                channel.selectEf("00 17");
                return channel.sign(digestInfo, 128);
            case 2:
                byte[] digestInfo2 = this.digestInfo;
                // Key type 2 sends secret as an access code instead of a PIN.
                key.sendAccessCode(secret);
                key.channel.selectEf("00 1A");
                return key.channel.sign(digestInfo2, 128);
        }
        // Any keyType other than 1 or 2 ends here, after the digest has already been consumed and
        // reset.
        throw new IOException("unknown type");
    }
}
