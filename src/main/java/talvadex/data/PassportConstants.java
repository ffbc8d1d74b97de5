/*
 * Holds the shared CSCA certificate list that CertificateTrustStore turns into trust anchors.
 */
package talvadex.data;

import app.cert.CscaCertificateList;

public abstract class PassportConstants {

  public static final CscaCertificateList cscaCertificates;

  static {
    cscaCertificates = new CscaCertificateList(1);
  }
}
