/*
 * Parses a common-data file into LDS version, Unicode version and tag list. The first TLV of the
 * file is opened and its children are scanned in order until readTlv returns null. Children with
 * other tags are ignored, a missing tag leaves its field null, and a repeated tag keeps the last
 * value read.
 */
package talvadex.data;

import app.codec.segment.ResponseApdu;
import app.codec.tlv.TlvNode;
import app.card.CardKeys;

public final class CommonData extends CardKeys {

  public byte[] tagList;
  public String ldsVersion;
  public String unicodeVersion;

  public CommonData(byte[] transmitData) {
    super(transmitData);

    ResponseApdu outerApdu = new ResponseApdu((byte) 0x00, transmitData, 3);
    TlvNode comNode = outerApdu.readTlv();

    ResponseApdu innerApdu = new ResponseApdu((byte) 0x00, comNode.value, 3);
    TlvNode tlvNode = null;
    while ((tlvNode = innerApdu.readTlv()) != null) {
      switch (tlvNode.tag) {
        case 0x00000001:
          ldsVersion = tlvNode.decodeText();
          break;
        case 0x00000036:
          unicodeVersion = tlvNode.decodeText();
          break;
        case 0x0000001C:
          tagList = tlvNode.value;
          break;
      }
    }
  }

  @Override
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("EPCommonData:\n");
    stringBuffer.append("  LDS Version: ").append(ldsVersion).append("\n");
    stringBuffer.append("  Unicode Version: ").append(unicodeVersion).append("\n");
    // tagList is rendered by the inherited toHex and is null when the file had no tag-list
    // element.
    stringBuffer.append("  Tag List: ").append(toHex("", tagList)).append("\n");
    return stringBuffer.toString();
  }
}
