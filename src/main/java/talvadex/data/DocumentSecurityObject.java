/*
 * Parses a document security object. The value of the file's first TLV is read as CMS SignedData,
 * its encapsulated content must carry one of two accepted content-type OIDs, and the content bytes
 * are handed to TaggedHolder. PassportFiles.verifyPassport reads that holder's payload as the
 * digest algorithm name and its extra as a map from group number to expected hash, then checks the
 * signature with getSigningCertificate. CMS parsing failures surface as IOException.
 */
package talvadex.data;

import app.codec.segment.ResponseApdu;
import app.ui.TaggedHolder;
import app.codec.tlv.TlvNode;
import app.card.CardKeys;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 解析签名数据
 */
public final class DocumentSecurityObject extends CardKeys {

  public static final BouncyCastleProvider provider;
  public final CMSTypedData signedContent;
  public final CMSSignedData signedData;
  public final TaggedHolder securityInfos;

  static {
    // This instance is not registered with Security; getSigningCertificate passes it to
    // CertificateFactory directly.
    provider = new BouncyCastleProvider();
  }

  public DocumentSecurityObject(byte[] transmitData) throws IOException {
    super(transmitData);

    ResponseApdu outerApdu = new ResponseApdu((byte) 0x00, transmitData, 3);
    TlvNode tlvNode = outerApdu.readTlv();
    try {
      signedData = new CMSSignedData(tlvNode.value);
    } catch (CMSException e) {
      throw new IOException(e);
    }

    CMSTypedData signedContent = signedData.getSignedContent();
    String content = signedContent.getContentType().toString();
    // Any other content type is rejected before the content is cast to a byte array and parsed.
    if (!content.equals("2.23.136.1.1.1") && !content.equals("1.2.840.113549.1.7.1")) {
      throw new IOException("unexpected contentType: " + content);
    }
    this.signedContent = signedContent;

    securityInfos = new TaggedHolder((byte[]) this.signedContent.getContent(), 2);
  }

  public X509Certificate getSigningCertificate() throws IOException {
    // A null selector matches every certificate in the CMS store, so this fetches all embedded
    // certificates; exactly one is accepted so the signer certificate is unambiguous.
    Collection certCollection = signedData.getCertificates().getMatches(null);
    if (certCollection.size() != 1) {
      throw new IOException("unexpected size of certCollection: " + certCollection.size());
    }

    X509CertificateHolder x509CertificateHolder = (X509CertificateHolder) certCollection.iterator().next();
    CertificateFactory certificateFactory = null;
    X509Certificate x509Certificate = null;
    try {
      certificateFactory = CertificateFactory.getInstance("X.509", provider);
      // The Bouncy Castle holder is re-encoded and parsed again to obtain a standard
      // X509Certificate that the JCA signature and path-building APIs accept.
      ByteArrayInputStream inputStream = new ByteArrayInputStream(x509CertificateHolder.getEncoded());
      x509Certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
    } catch (CertificateException e) {
      throw new IOException(e);
    }
    return x509Certificate;
  }

  @Override
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("EPDocumentSecurityObject:\n");
    stringBuffer.append("  Version: ").append((Object) null).append("\n");
    stringBuffer.append("  SignaturehAlgo: ").append((Object) null).append("\n");
    stringBuffer.append("  signedData: ").append(signedData).append("\n");
    stringBuffer.append(securityInfos);
    return stringBuffer.toString();
  }
}
