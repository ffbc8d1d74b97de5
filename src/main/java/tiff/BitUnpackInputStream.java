/*
 * Re-aligns rows of bit-packed pixels to byte boundaries. Each read returns up to 8 bits of the
 * current row, fewer at the row's end, placed at the top of the byte. Bits left over carry between
 * reads in inByte and inBitsLeft. rowBitsLeft counts the row down and restarts at zero.
 */
package tiff;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads pixel rows packed bit after bit with no padding between rows, and gives each row of width
 * pixels of bits bits starting on a new byte, the last byte of a row padded with zero bits. Bits
 * are taken most significant first. When the input ends inside a byte, that byte is given padded.
 */
public final class BitUnpackInputStream extends InputStream {
    private final InputStream in;
    private final int rowBits;
    private int rowBitsLeft;
    private int inByte;
    private int inBitsLeft;
    private boolean ended;

    public BitUnpackInputStream(InputStream in, int width, int bits) {
        this.in = in;
        this.rowBits = width * bits;
        this.rowBitsLeft = rowBits;
    }

    @Override
    public int read() throws IOException {
        if (ended) {
            return -1;
        }
        if (rowBitsLeft == 0) {
            rowBitsLeft = rowBits;
        }
        // For example, width 3 and bits 4 make a 12-bit row, read as 8 bits and then 4 bits with
        // the second byte's low 4 bits zero. The next row starts with the input bits that remain.
        int n = Math.min(8, rowBitsLeft);
        int out = 0;
        int taken = 0;
        while (taken < n) {
            if (inBitsLeft == 0) {
                int b = in.read();
                if (b < 0) {
                    ended = true;
                    break;
                }
                inByte = b;
                inBitsLeft = 8;
            }
            inBitsLeft--;
            out = (out << 1) | ((inByte >> inBitsLeft) & 1);
            taken++;
        }
        // The input ended before any bit of this byte was taken.
        if (taken == 0) {
            return -1;
        }
        rowBitsLeft -= taken;
        // Moves a short byte to the high bits, so 4 bits 1011 become 10110000.
        return (out << (8 - taken)) & 0xff;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
