package app.ui;

/**
 * One entry read from a TLV list: its value, its tag, and the kind of value it holds (1 for the
 * value's bytes, as driverlicense.TlvReader gives them).
 */
public final class TlvEntry {
    public final Object value;
    public final int tag;
    public final int kind;

    public TlvEntry(Object value, int tag, int kind) {
        this.value = value;
        this.tag = tag;
        this.kind = kind;
    }
}
