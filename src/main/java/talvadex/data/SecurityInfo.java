/*
 * Splits one DER-encoded SecurityInfo sequence into its protocol identifier, its required data and
 * an optional third element, as laid out in the class comment. DataGroup builds one per element of
 * a SecurityInfos set and prints them through toString.
 */
package talvadex.data;

import util.Preconditions;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * SecurityInfo encapsulates protocol-related information from an talvaDex.
 *
 * <p><code>
 * SecurityInfos ::= SET of SecurityInfo
 * </code></p>
 *
 * <p><code>
 * SecurityInfo ::= SEQUENCE {<br/>
 *    protocol Object IDentifier,<br/>
 *    requiredData ANY DEFINED BY protocol,<br/>
 *    optionalData ANY DEFINED BY protocol OPTIONAL}
 * </code></p>
 */
public final class SecurityInfo {

  public final ASN1ObjectIdentifier protocol;
  public final ASN1Object requiredData;
  public ASN1Object optionalData;

  public SecurityInfo(byte[] transmitData) throws IOException {
    // Input that is not a sequence, or whose first element is not an object identifier, fails with
    // ClassCastException rather than IOException.
    ASN1Sequence sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(transmitData);
    if (sequence.size() < 2) {
      throw new IOException(Preconditions.appendSize(sequence,
        new StringBuilder("SecurityInfo must contain at least 2 pieces of data, but the given SecurityInfo contains only ")));
    }
    this.protocol = (ASN1ObjectIdentifier) sequence.getObjectAt(0);
    this.requiredData = (ASN1Object) sequence.getObjectAt(1);
    // Elements after the third are ignored; with exactly two, optionalData stays null.
    if (sequence.size() > 2) {
      this.optionalData = (ASN1Object) sequence.getObjectAt(2);
    }
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("EPSecurityInfo:\n");
    stringBuilder.append("  protocol: ").append(protocol.getId()).append("\n");
    stringBuilder.append("  requiredData: ").append(requiredData.toString()).append("\n");
    // Fields are indented by two spaces after each line break, the layout that DataGroup.toString
    // re-indents.
    if (optionalData != null) {
      stringBuilder.append("  optionalData: ").append(optionalData.toString()).append("\n");
    }
    return stringBuilder.toString();
  }
}
