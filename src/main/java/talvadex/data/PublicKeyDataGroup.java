/*
 * Decodes a public-key data group into a JCA PublicKey. The first TLV's value is decoded once by
 * Bouncy Castle's lightweight PublicKeyFactory only to tell RSA from EC. The same bytes are then
 * decoded again as an X.509 SubjectPublicKeyInfo through KeyFactory. Loading the class registers
 * the "BC" provider that the name-based KeyFactory lookup needs.
 */
package talvadex.data;

import app.codec.segment.ResponseApdu;
import app.codec.tlv.TlvNode;
import app.card.CardKeys;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class PublicKeyDataGroup extends CardKeys {

  public final PublicKey publicKey;

  static {
    Security.removeProvider("BC");
    Security.addProvider(new BouncyCastleProvider());
  }

  public PublicKeyDataGroup(byte[] transmitData) throws IOException {
    super(transmitData);

    ResponseApdu outerApdu = new ResponseApdu((byte) 0x00, transmitData, 3);
    TlvNode dg15Node = outerApdu.readTlv();

    AsymmetricKeyParameter publicKeyParam = PublicKeyFactory.createKey(dg15Node.value);
    String algorithm = null;
    if (publicKeyParam instanceof RSAKeyParameters) {
      algorithm = "RSA";
    } else if (publicKeyParam instanceof ECKeyParameters) {
      algorithm = "EC";
    } else {
      // Keys that are neither RSA nor EC, for example DSA, are rejected here before KeyFactory is
      // tried.
      throw new IOException("decode public key failure");
    }

    X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(dg15Node.value);
    try {
      // Provider or key-spec failures are wrapped as IOException so callers see one exception
      // type.
      publicKey = KeyFactory.getInstance(algorithm, "BC").generatePublic(x509EncodedKeySpec);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("EPDataGroup15:\n");
    stringBuffer.append(publicKey);
    return stringBuffer.toString();
  }
}
