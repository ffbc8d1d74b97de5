/*
 * Wraps raw card bytes and provides two static helpers. toHex renders bytes as upper-case hex.
 * toPng builds a minimal PNG from packed 1-bit rows: the signature, an IHDR, one IDAT holding the
 * deflated rows, and an empty IEND. writeChunk frames each chunk with its length and a CRC-32.
 */
package app.card;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Bytes read from a card, kept as read; with the hex and PNG helpers the readers print and show
 * them with.
 */
public class CardKeys {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public final byte[] encoded;

    public CardKeys(byte[] encoded) {
        this.encoded = encoded;
    }

    /** Upper-case hex of the bytes, the separator between each two; a null array gives "null". */
    public static String toHex(String separator, byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Example: byte 0xA5 gives HEX[10] then HEX[5], "A5"; the mask after the shift also
            // handles negative bytes, so 0xF0 stored as -16 gives "F0".
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * A 1-bit greyscale PNG of w by h pixels; rows holds the pixels row by row, each row
     * starting on a byte, most significant bit first, a set bit white.
     */
    public static byte[] toPng(byte[] rows, int w, int h) throws IOException {
        // Each row takes whole bytes: w = 10 gives (10 + 7) / 8 = 2 bytes, with the last six bits
        // unused.
        int stride = (w + 7) / 8;

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.writeByte(1); // bit depth
        hd.writeByte(0); // colour type: greyscale
        hd.writeByte(0); // compression: deflate
        hd.writeByte(0); // filter method
        hd.writeByte(0); // no interlace

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate data before image is read below.
        try (DeflaterOutputStream zos = new DeflaterOutputStream(image)) {
            for (int y = 0; y < h; y++) {
                // Each row gets one extra byte, so the deflated input holds h * (stride + 1)
                // bytes; w = 10, h = 3 gives 9.
                zos.write(0); // filter type None
                // rows must hold at least h * stride bytes, or write throws
                // IndexOutOfBoundsException.
                zos.write(rows, y * stride, stride);
            }
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        writeChunk(out, "IHDR", header.toByteArray());
        writeChunk(out, "IDAT", image.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        out.flush();
        return png.toByteArray();
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.writeInt(body.length);
        out.write(typeBytes);
        out.write(body);
        // The CRC covers the type and body but not the length, as PNG requires; the cast keeps the
        // low 32 bits.
        out.writeInt((int) crc.getValue());
    }
}
