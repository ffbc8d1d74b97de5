/*
 * Parses a signed text record. The first TLV is a container whose child TLVs are read until
 * readTlv returns null. Tags 0x31, 0x32 and 0x33 fill idHash, attributeHash and signature; other
 * tags are ignored, and a repeated tag keeps its last value. FileVerifier compares the two hashes
 * with digests of other files and verifies signature over header.
 */
package app.verify;

import app.codec.segment.ResponseApdu;
import app.card.CardKeys;
import app.codec.tlv.TlvNode;

import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class TextSignature {
    public byte[] signature;
    public final byte[] header;
    public byte[] attributeHash;
    public byte[] idHash;

    public TextSignature(byte[] data) {
        var root = new ResponseApdu((byte) 0, data, 3).readTlv();

        // The signed content is the first 70 bytes of the container's value, taken raw before the
        // children are split out.
        header = Arrays.copyOfRange(root.value, 0, 70);

        ResponseApdu sub = new ResponseApdu((byte) 0, root.value, 3);
        while (true) {
            TlvNode node = sub.readTlv();
            if (node == null) break;
            byte[] value = node.value;
            switch (node.tag) {
                // 個人番号ハッシュ
                case 0x31:
                    idHash = value;
                    break;
                // 4属性ハッシュ
                case 0x32:
                    attributeHash = value;
                    break;
                case 0x33:
                    signature = value;
                    break;
                default:
                    // Do nothing if other tags exists
                    break;
            }
        } // end while
    } // END of constructor

    static {
        // Registers BouncyCastle when the class loads, unless a provider named BC is already
        // present.
        if (Security.getProvider("BC") == null)
            // Registers BouncyCastle to Java's security library
            Security.addProvider(new BouncyCastleProvider());
    } // END of static block

    /**
     * Prints one hex line for each hash or signature that was found; header is not printed.
     */
    public final String toString() {
        StringBuffer sbuf = new StringBuffer("INTextSignature:\n");
        if (this.idHash != null) { 
            sbuf.append("  個人番号ハッシュ: " + CardKeys.toHex("", this.idHash) + "\n");
        }
        if (this.attributeHash != null) { 
            sbuf.append("  4属性ハッシュ: " + CardKeys.toHex("", this.attributeHash) + "\n");
        }
        if (this.signature != null) { 
            sbuf.append("  署名データ: " + CardKeys.toHex("", this.signature) + "\n");
        }
        return sbuf.toString();
    }
}
