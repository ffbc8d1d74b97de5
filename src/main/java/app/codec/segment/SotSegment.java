package app.codec.segment;

/**
 * Class representing a start of tile (SOT) segment.
 */
public final class SotSegment {
    /**
     * The SOT marker segment length.
     */
    public int length;
    /**
     * Tile index.
     */
    public int tileIndex;
    /**
     * Tile-part length, in bytes.
     */
    public int tilePartLength;
    /**
     * Tile-part index.
     */
    public int tilePartIndex;
    /**
     * Number of tile-parts of a tile.
     */
    public int numTileParts;

    @Override
    public final String toString() {
        // Values print as stored without checks, so a zero tile-part length or count appears as
        // zero; no field is derived from another.
        return "\n --- SOT (" + length + " bytes) ---\n" +
                "Tile index         : " + tileIndex + "\n" +
                "Tile-part length   : " + tilePartLength + " bytes\n" +
                "Tile-part index    : " + tilePartIndex + "\n" +
                "Num. of tile-parts : " + numTileParts + "\n" +
                "\n";
    }
}
