/*
 * Stores the files read from a passport chip under application/file keys and turns them into typed
 * objects and a verification result. verifyPassport runs three checks in order: data group hashes
 * against the security object, the CMS signature against its embedded certificate, then a PKIX
 * path from that certificate to the CSCA trust anchors. Accessors for common data and data groups
 * 1 and 2 rethrow missing files and parse errors undeclared via sneakyThrow, while
 * getDocumentSecurityObject declares IOException.
 */
package talvadex.data;

import app.cert.DataStore;
import app.ui.TaggedHolder;
import app.result.VerificationResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class PassportFiles extends DataStore {

  /**
   * Returns 1 when verified, 2 when a data group hash or the signature does not match,
   * and 3 when the signing certificate cannot be chained to a trusted CSCA.
   */
  public VerificationResult verifyPassport() {
    try {
      // Captured once so the path check judges certificate validity at the moment verification
      // started.
      Date verificationDate = new Date();

      // Creating the trust store loads its class, whose static block registers the "BC" provider
      // that the digest lookup below asks for by name.
      CertificateTrustStore certificateTrustStore = new CertificateTrustStore(this);
      // compare the data group hashes with the ones in the security object
      try {
        MessageDigest messageDigest = null;
        DocumentSecurityObject documentSecurityObject = getDocumentSecurityObject();
        TaggedHolder securityInfos = documentSecurityObject.securityInfos;

        messageDigest = MessageDigest.getInstance((String) securityInfos.payload, "BC");

        // Hashes are checked in the map's iteration order, and the first missing file or mismatch
        // ends verification with 2; e.g. an entry for group 3 whose file was never stored returns
        // 2 before later groups are examined.
        for (Map.Entry<Integer, byte[]> integerEntry : ((LinkedHashMap<Integer, byte[]>) securityInfos.extra).entrySet()) {
          byte[] digestHash = integerEntry.getValue();
          int groupNumber = integerEntry.getKey();
          byte[] dgFileBytes = this.getFileBytes(groupNumber);
          if (dgFileBytes == null) {
            return new VerificationResult(2);
          }
          // The same MessageDigest is reused; digest(byte[]) resets it after each call, so earlier
          // groups do not leak into later hashes.
          byte[] digestHashDG = messageDigest.digest(dgFileBytes);
          if (!Arrays.equals(digestHash, digestHashDG)) {
            return new VerificationResult(2);
          }
        }
      } catch (Exception e) {
        // Any failure here, including an unknown algorithm name, becomes an IOException that the
        // outer handler rethrows instead of mapping it to a result code.
        throw new IOException(e);
      }

      // verify the signature of the security object
      DocumentSecurityObject signedObject = certificateTrustStore.passport.getDocumentSecurityObject();
      signedObject.signedData.getCertificates();
      SignerInformationStore signerInfos = signedObject.signedData.getSignerInfos();
      // More than one signer, or none, is thrown to the caller as an error, not reported as a
      // failed verification.
      if (signerInfos.size() != 1) {
        throw new IOException("unexpected size of signerInfos: " + signerInfos.size());
      }
      SignerInformation signerInformation = (SignerInformation) signerInfos.getSigners().iterator().next();
      X509Certificate signingCertificate = signedObject.getSigningCertificate();
      BouncyCastleProvider provider;
      boolean signatureCheckResult;
      try {
        JcaSimpleSignerInfoVerifierBuilder verifierBuilder = new JcaSimpleSignerInfoVerifierBuilder();
        provider = CertificateTrustStore.provider;
        verifierBuilder.setProvider(provider);
        signatureCheckResult = signerInformation.verify(verifierBuilder.build(signingCertificate));
      } catch (Exception e) {
        throw new IOException(e);
      }

      if (!signatureCheckResult) {
        return new VerificationResult(2);
      } else {
        X509Certificate referenceCertificate = certificateTrustStore.passport.getDocumentSecurityObject().getSigningCertificate();

        X509CertSelector targetConstraints = new X509CertSelector();
        targetConstraints.setCertificate(referenceCertificate);
        try {
          // The only certificate store added holds just the target certificate, so no intermediate
          // certificates are supplied from here.
          CertStore intermediateCertificates = CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(Collections.singleton(referenceCertificate)));
          HashSet trustAnchors = CertificateTrustStore.getTrustAnchors();
          PKIXBuilderParameters pkixBuilderParameters = new PKIXBuilderParameters(trustAnchors, targetConstraints);
          pkixBuilderParameters.setRevocationEnabled(false);
          pkixBuilderParameters.addCertStore(intermediateCertificates);
          pkixBuilderParameters.setDate(verificationDate);

          CertPathBuilder.getInstance("PKIX", provider).build(pkixBuilderParameters);
        } catch (Exception e) {
          // Every exception in this block, whether from a malformed CSCA entry, a missing chain or
          // a certificate invalid at verificationDate, maps to result 3.
          return new VerificationResult(3);
        }
      }
      return new VerificationResult(1);
    } catch (Throwable throwable) {
      // Exceptions escaping the stages above reach the caller unchanged, checked ones included.
      throw sneakyThrow(throwable);
    }
  }

  public byte[] getFileBytes(int groupNumber) {
    // Keys end in the group number as two hex digits after "01", e.g. 10 gives "010A" and 29 gives
    // "011D"; 29 and 30 are the same keys read by getDocumentSecurityObject and getCommonData. An
    // unlisted number such as 16 returns null, which verifyPassport treats as a missing file.
    switch (groupNumber) {
      case 1:
        return this.get("A0000002471001/0101");
      case 2:
        return this.get("A0000002471001/0102");
      case 3:
        return this.get("A0000002471001/0103");
      case 4:
        return this.get("A0000002471001/0104");
      case 5:
        return this.get("A0000002471001/0105");
      case 6:
        return this.get("A0000002471001/0106");
      case 7:
        return this.get("A0000002471001/0107");
      case 8:
        return this.get("A0000002471001/0108");
      case 9:
        return this.get("A0000002471001/0109");
      case 10:
        return this.get("A0000002471001/010A");
      case 11:
        return this.get("A0000002471001/010B");
      case 12:
        return this.get("A0000002471001/010C");
      case 13:
        return this.get("A0000002471001/010D");
      case 14:
        return this.get("A0000002471001/010E");
      case 15:
        return this.get("A0000002471001/010F");
      case 29:
        return this.get("A0000002471001/011D");
      case 30:
        return this.get("A0000002471001/011E");
      default:
        return null;
    }
  }

  @Override
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("EPFiles: ");
    stringBuffer.append(this.entries.keySet().toString());
    return stringBuffer.toString();
  }

  public CommonData getCommonData() {
    try {
      // A missing file becomes a FileNotFoundException that sneakyThrow rethrows undeclared, as
      // are parse errors from the constructor.
      byte[] bytes = this.get("A0000002471001/011E");
      if (bytes == null) {
        throw new FileNotFoundException("EPCommonData not found");
      }
      return new CommonData(bytes);
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  public DataGroup getDataGroup1() {
    try {
      byte[] bytes = this.get("A0000002471001/0101");
      if (bytes == null) {
        throw new FileNotFoundException("DG1 not found");
      }
      return new DataGroup(bytes, 1);
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  public DataGroup getDataGroup2() {
    try {
      byte[] bytes = this.get("A0000002471001/0102");
      if (bytes == null) {
        throw new FileNotFoundException("DG2 not found");
      }
      return new DataGroup(bytes, 2);
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  public DocumentSecurityObject getDocumentSecurityObject() throws IOException {
    // Unlike the other accessors, this one declares IOException, so callers must handle a missing
    // file or a CMS parse failure.
    byte[] bytes = this.get("A0000002471001/011D");
    if (bytes == null) {
      throw new FileNotFoundException("DocumentSecurityObject not found");
    }
    return new DocumentSecurityObject(bytes);
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the type variable is erased, so the original throwable propagates as is; the
    // RuntimeException return type only lets callers write throw sneakyThrow(t) and end the path
    // for the compiler.
    throw (T) thrown;
  }
}
