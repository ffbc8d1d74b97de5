package app.codec.segment;

/**
 * Class representing a region-of-interest (RGN) segment.
 */
public final class RgnSegment {
    /**
     * The RGN marker segment length.
     */
    public int length;
    /**
     * The index of the component to which the RGN marker segment applies.
     */
    public int component;
    /**
     * Region-of-interest style.
     */
    public int roiStyle;
    /**
     * Region-of-interest shift.
     */
    public int roiShift;

    @Override
    public final String toString() {
        // Only style 0 is named; any other value prints as Unsupported, while the shift is still
        // shown. Fields are public and not checked here.
        return "\n --- RGN (" + length + " bytes) ---\n" +
                " Component : " + component + "\n" +
                (roiStyle == 0x00 ? " ROI style : Implicit\n" : " ROI style : Unsupported\n") +
                " ROI shift : " + roiShift + "\n" +
                "\n";
    }
}
