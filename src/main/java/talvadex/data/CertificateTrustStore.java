/*
 * Supplies the certificate material for passport verification: a shared Bouncy Castle provider
 * and, on request, a set of PKIX trust anchors built from PassportConstants.cscaCertificates.
 * Loading the class registers Bouncy Castle under the name "BC". PassportFiles.verifyPassport
 * needs that registration for its name-based digest lookup, and it creates an instance first to
 * trigger it. The instance itself only carries the PassportFiles it was made for.
 */
package talvadex.data;

import util.table.Base64Util;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CertificateTrustStore {

  public static final BouncyCastleProvider provider;
  public final PassportFiles passport;

  static {
    // addProvider skips a provider whose name is already installed, so any earlier "BC" entry is
    // removed first to let this fresh instance be installed.
    Security.removeProvider("BC");
    Security.addProvider(new BouncyCastleProvider());

    provider = new BouncyCastleProvider();
  }

  public CertificateTrustStore(PassportFiles passport) {
    this.passport = passport;
  }

  /**
   * Rebuilt on every call. Each string in PassportConstants.cscaCertificates is decoded by Base64Util
   * and parsed as an X.509 certificate, and one malformed entry fails the whole call.
   */
  public static HashSet getTrustAnchors() throws CertificateException {
    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", provider);
    byte[] content = null;
    HashSet<TrustAnchor> trustAnchors = new HashSet<>();
    Iterator resourceIterator = PassportConstants.cscaCertificates.iterator();
    while (resourceIterator.hasNext()) {
      String fileLine = (String) resourceIterator.next();
      content = Base64Util.decode(fileLine);
      ByteArrayInputStream inputStream = new ByteArrayInputStream(content);
      X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
      // The null argument attaches no name constraints to the anchor.
      TrustAnchor trustAnchor = new TrustAnchor(x509Certificate, null);
      trustAnchors.add(trustAnchor);
    }
    return trustAnchors;
  }
}
