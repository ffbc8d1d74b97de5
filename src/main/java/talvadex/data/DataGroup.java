/*
 * Decodes a data group file into one content object chosen by the group number. Number 1 yields
 * the text of a TLV inside the first element, number 2 yields raw bytes dug out of four nested TLV
 * levels, and any other number yields a HashSet of SecurityInfo parsed from an ASN.1 SET. Each
 * level is read by wrapping the parent's value in a new ResponseApdu and calling readTlv. toString
 * switches on the same number to choose its layout.
 */
package talvadex.data;

import app.codec.segment.ResponseApdu;
import app.codec.tlv.TlvNode;
import app.card.CardKeys;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

public final class DataGroup extends CardKeys {

  public final int number;
  public final Serializable content;

  public DataGroup(byte[] transmitData, int groupNumber) throws IOException {
    super(transmitData);

    this.number = groupNumber;
    switch (number) {
      case 1: {
        ResponseApdu outerApdu = new ResponseApdu((byte) 0x00, transmitData, 3);
        TlvNode f061Node = outerApdu.readTlv();

        // Stays null if no child carries the matching tag; when several do, the last one read
        // wins.
        String mrz = null;
        ResponseApdu innerApdu = new ResponseApdu((byte) 0x00, f061Node.value, 3);
        TlvNode tlvNode = null;
        while ((tlvNode = innerApdu.readTlv()) != null) {
          if (tlvNode.tag == 0x0000001F) {
            mrz = tlvNode.decodeText();
          }
        }
        content = mrz;
        break;
      }
      case 2: {
        ResponseApdu outerApdu = new ResponseApdu((byte) 0x00, transmitData, 3);
        TlvNode f075Node = outerApdu.readTlv();

        ResponseApdu templateApdu = new ResponseApdu((byte) 0x00, f075Node.value, 3);
        TlvNode f07fNode = templateApdu.readTlv();

        // The instance and block levels must each hold at least two elements; with fewer, the
        // second readTlv yields null and dereferencing it fails.
        ResponseApdu instanceApdu = new ResponseApdu((byte) 0x00, f07fNode.value, 3);
        // the first element is skipped
        instanceApdu.readTlv();
        TlvNode instanceNode = instanceApdu.readTlv();

        ResponseApdu blockApdu = new ResponseApdu((byte) 0x00, instanceNode.value, 3);
        // the first element is skipped
        blockApdu.readTlv();
        byte[] bytes = blockApdu.readTlv().value;
        // The leading 46 bytes of the block are dropped; a block shorter than that makes
        // copyOfRange throw, since the start index would exceed the end.
        int noOfBytesSkipped = 46;
        content = Arrays.copyOfRange(bytes, noOfBytesSkipped, bytes.length);
        break;
      }
      default: {
        // This local set shadows the final field, which is why the assignment below goes through
        // this.content.
        HashSet content = new HashSet();
        ResponseApdu outerApdu = new ResponseApdu((byte) 0x00, transmitData, 3);
        TlvNode securityInfosNode = outerApdu.readTlv();
        ASN1Set securityInfos = ASN1Set.getInstance(securityInfosNode.value);
        if (securityInfos != null) {
          Enumeration enumeration = securityInfos.getObjects();
          while (enumeration.hasMoreElements()) {
            Object object = enumeration.nextElement();
            if (object instanceof ASN1Sequence) {
              byte[] encoded = ((ASN1Sequence) object).getEncoded();
              content.add(new SecurityInfo(encoded));
            } else {
              // A single non-sequence element aborts the whole group rather than being skipped.
              throw new IOException("invalid data found in SecurityInfos: " + object.getClass().getSimpleName());
            }
          }
        }
        this.content = content;
        break;
      }
    }
  }

  @Override
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    switch (number) {
      case 1:
        String mrz = (String) content;
        stringBuffer.append("EPDataGroup1:\n");
        stringBuffer.append("  MRZ: ").append(mrz).append("\n");
        return stringBuffer.toString();
      case 0:
        stringBuffer.append("EPDataGroup14:\n");
        stringBuffer.append("  SecurityInfos:\n");
        Iterator setIterator = ((HashSet) content).iterator();
        while (setIterator.hasNext()) {
          SecurityInfo securityInfo = (SecurityInfo) setIterator.next();
          // Each SecurityInfo indents its fields by two spaces after a line break; replacing "\n
          // " with a line break and six spaces nests them under the four-space entry line.
          stringBuffer.append("    ").append(securityInfo.toString().replace("\n  ", "\n      "));
        }
        return stringBuffer.toString();
      default:
        stringBuffer.append("EPDataGroup2:\n");
        return stringBuffer.toString();
    }
  }
}
