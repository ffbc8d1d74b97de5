/*
 * Holds the tag class, tag number and raw value bytes of one element; decodeText reads those bytes
 * as UTF-8 whatever the tag is.
 */
package app.codec.tlv;

import java.nio.charset.StandardCharsets;

/**
 * One BER-TLV element as {@code ResponseApdu.readTlv} reads it: the class bits, the tag number
 * and the value bytes.
 */
public class TlvNode {
    public final byte clazz;
    public final byte[] value;
    public final int tag;

    public TlvNode(byte clazz, byte[] value, int tag) {
        this.clazz = clazz;
        this.value = value;
        this.tag = tag;
    }

    /** The value as UTF-8 text. */
    public String decodeText() {
        return new String(this.value, StandardCharsets.UTF_8);
    }
}
