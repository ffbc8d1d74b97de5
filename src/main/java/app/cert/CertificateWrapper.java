/*
 * Wraps an existing X509Certificate and forwards every certificate method to it unchanged. It also
 * holds the attribute profile, read once from the certificate's subject alternative names at
 * construction. parse builds the wrapped certificate from DER bytes with one shared BouncyCastle
 * provider and then wraps it.
 */
package app.cert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CertificateWrapper extends X509Certificate {

    public final X509Certificate certificate;
    /**
     * This is null when the certificate has no subject alternative names or when reading them
     * threw, so callers must check it before use.
     */
    public final CertificateProfile profile;


    public CertificateWrapper(X509Certificate certificate) {
        this.certificate = certificate;
        CertificateProfile profile = null;
        // Any exception from reading the profile is swallowed. A certificate whose attribute
        // entries fail to parse is therefore still wrapped, with a null profile.
        try {
            profile = CertificateProfile.fromCertificate(certificate);
        } catch (Exception exception) {
        }
        this.profile = profile;
    }


    /**
     * One provider instance is shared by all parse calls. Passing it straight to
     * CertificateFactory.getInstance means it does not have to be registered with Security.
     */
    public final static BouncyCastleProvider provider = new BouncyCastleProvider();

    /**
     * Parses one DER-encoded certificate. Malformed bytes surface as CertificateException from
     * generateCertificate before any wrapping happens.
     */
    public static CertificateWrapper parse(byte[] der) throws CertificateException
    {
        ByteArrayInputStream source = new ByteArrayInputStream(der);
        CertificateFactory fact = CertificateFactory.getInstance("X.509", provider);
        X509Certificate certificate = (X509Certificate) fact.generateCertificate(source);
        return new CertificateWrapper(certificate);
    }

    /**
     * Each override from here on forwards to the wrapped certificate and lets its exceptions
     * propagate; none of them reads the profile.
     */
    @Override public final void checkValidity() throws 
    CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity();
    }

    @Override public final void checkValidity(Date date) throws 
    CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity(date);
    }

    @Override public final int getBasicConstraints() {
        return certificate.getBasicConstraints();
    }

    @Override public final Set getCriticalExtensionOIDs() {
        return certificate.getCriticalExtensionOIDs();
    }

    @Override public final byte[] getEncoded() throws CertificateEncodingException {
        return certificate.getEncoded();
    }

    @Override public final List getExtendedKeyUsage() throws CertificateParsingException {
        return certificate.getExtendedKeyUsage();
    }

    @Override public final byte[] getExtensionValue(String oid) {
        return certificate.getExtensionValue(oid);
    }

    @Override public final Principal getIssuerDN() {
        return certificate.getIssuerDN();
    }

    @Override public final boolean[] getIssuerUniqueID() {
        return certificate.getIssuerUniqueID();
    }

    @Override public final boolean[] getKeyUsage() {
        return certificate.getKeyUsage();
    }

    @Override public final Set getNonCriticalExtensionOIDs() {
        return certificate.getNonCriticalExtensionOIDs();
    }

    @Override public final Date getNotAfter() {
        return certificate.getNotAfter();
    }

    @Override public final Date getNotBefore() {
        return certificate.getNotBefore();
    }

    @Override public final PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    @Override public final BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    @Override public final byte[] getSignature() {
        return certificate.getSignature();
    }

    @Override public final Principal getSubjectDN() {
        return certificate.getSubjectDN();
    }

    @Override public final boolean[] getSubjectUniqueID() {
        return certificate.getSubjectUniqueID();
    }

    @Override public final byte[] getTBSCertificate() throws CertificateEncodingException {
        return certificate.getTBSCertificate();
    }

    @Override public final int getVersion() {
        return certificate.getVersion();
    }

    @Override public final boolean hasUnsupportedCriticalExtension() {
        return certificate.hasUnsupportedCriticalExtension();
    }

    /**
     * Prints only the wrapped certificate's text, so the profile does not appear.
     */
    @Override public final String toString() {
        return certificate.toString();
    }

    @Override public final void verify(PublicKey key) throws 
    InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, 
    CertificateException {
        certificate.verify(key);
    }

    /**
     * The string is passed through as the name of the signature provider.
     */
    @Override public final void verify(PublicKey key, String s) throws 
    InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, 
    CertificateException {
        certificate.verify(key, s);
    }

    @Override public final String getSigAlgName() {
        return certificate.getSigAlgName();
    }

    @Override public final String getSigAlgOID() {
        return certificate.getSigAlgOID();
    }

    @Override public final byte[] getSigAlgParams() {
        return certificate.getSigAlgParams();
    }

}
