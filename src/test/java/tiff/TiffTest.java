/*
 * Builds small TIFF directories by hand in both byte orders and checks what ImageFileDirectory
 * parses from them: values stored inline, values behind offsets, and one value that runs past the
 * data.
 */
package tiff;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class TiffTest {
    /** Four entries at offset 2, then the next directory's offset, then the values they point at. */
    private static byte[] directory(ByteOrder order) {
        // Layout: a filler short, the count 4 at offset 2, four 12-byte entries, the next offset
        // at 52, a RATIONAL at 56 and a DOUBLE at 64, 72 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(72).order(order);
        b.putShort((short) 2).putShort((short) 4);
        b.putShort((short) 256).putShort((short) 3).putInt(1).putShort((short) 300).putShort((short) 0);
        b.putShort((short) 282).putShort((short) 5).putInt(1).putInt(56);
        // a LONG pair that would run past the data is dropped
        b.putShort((short) 273).putShort((short) 4).putInt(2).putInt(68);
        b.putShort((short) 700).putShort((short) 12).putInt(1).putInt(64);
        b.putInt(1234);
        b.putInt(72).putInt(-1).putDouble(2.5);
        return b.array();
    }

    @Test
    public void directoryReadsBothByteOrders() {
        // The denominator -1 reads back as 4294967295, so RATIONAL parts are taken as unsigned;
        // the dropped tag 273 does not appear.
        String expected = "ImageWidth(256) = 300\nXResolution(282) = 72 / 4294967295\nTag(700) = 2.5";
        ImageFileDirectory motorola = new ImageFileDirectory(directory(ByteOrder.BIG_ENDIAN), 2, true);
        assertEquals(expected, motorola.toString());
        assertEquals(1234, motorola.nextOffset);
        ImageFileDirectory intel = new ImageFileDirectory(directory(ByteOrder.LITTLE_ENDIAN), 2, false);
        assertEquals(expected, intel.toString());
        assertEquals(1234, intel.nextOffset);
        // Two SHORTs fit in the entry's four bytes, so they are read from there.
        ByteBuffer inline = ByteBuffer.allocate(18).putShort((short) 1);
        inline.putShort((short) 258).putShort((short) 3).putInt(2).putShort((short) 8).putShort((short) 16).putInt(0);
        assertArrayEquals(new int[]{8, 16}, (int[]) new ImageFileDirectory(inline.array(), 0, true).values.get(258));
        TreeNode node = new TreeNode();
        node.value = 5;
        node.left = node;
        // The node is its own left child, so a toString that walked its children would never end;
        // only the node's own fields appear.
        assertEquals("[leaf=false, value=5, canBeFill=false]", node.toString());
    }
}
