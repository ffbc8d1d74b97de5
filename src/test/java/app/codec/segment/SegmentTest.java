/*
 * Checks the text that the codestream segment classes produce and that `MarkerException` is an
 * `IOException` with its message intact.
 */
package app.codec.segment;

import static org.junit.Assert.*;

import java.io.IOException;
import org.junit.Test;

public class SegmentTest {
    @Test
    public void segmentsDescribeWhatTheyHold() {
        SotSegment sot = new SotSegment();
        sot.length = 10;
        sot.tileIndex = 3;
        sot.tilePartLength = 4096;
        sot.numTileParts = 1;
        // The tile-part index is never set, so its default of 0 is what gets printed.
        assertTrue(sot.toString().endsWith("index         : 3\nTile-part length   : 4096 bytes\nTile-part index    : 0\nNum. of tile-parts : 1\n\n"));
        RgnSegment rgn = new RgnSegment();
        rgn.roiShift = 7;
        assertTrue(rgn.toString().contains(" ROI style : Implicit\n ROI shift : 7\n"));
        rgn.roiStyle = 1;
        // ROI style 0 prints as Implicit, and any other value prints as Unsupported.
        assertTrue(rgn.toString().contains(" ROI style : Unsupported\n"));
        TileBounds bounds = new TileBounds(2, 5);
        bounds.width = 64;
        // The constructor arguments come out reversed in `idx`: `(2, 5)` prints as `(5,2)`.
        assertEquals("ulx=0,uly=0,w=64,h=0,idx=(5,2)", bounds.toString());
        assertEquals("no SOC", ((IOException) new MarkerException("no SOC")).getMessage());
    }
}
