/*
 * Walks a byte array as a run of tag-length-value entries, advancing position past each one and
 * returning it as a TlvEntry.
 */
package driverlicense;

import app.ui.TlvEntry;
import text.Strings;

import java.io.IOException;
import java.util.Arrays;

public final class TlvReader {
	public final byte[] data;
	public int position;
	public final int length;
	/**
	 * Tags are one byte unless this is set to 2, when two bytes combine big-endian, so 0x5F 0x20
	 * gives 0x5F20.
	 */
	public int tagLength;

	public TlvReader(final byte[] data) {
		this.data = data;
		position = 0;
		length = data.length;
		tagLength = 1;
	}

	public TlvEntry readNext() throws IOException {
		if (position >= length) return null;
		int tag = data[position++] & 0xff;
		// A tag byte of 0xff ends reading just as running out of data does.
		if (tag == 0xff) return null;
		if (tagLength == 2) {
			if (position >= length) throw new IOException("no tag");
			tag = (tag << 8) + (data[position++] & 0xff);
		}
		if (position >= length) throw new IOException("no length");
		int length = data[position++] & 0xff;
		// A length byte with the high bit set gives a count of following length bytes; only 2 is
		// accepted, so 0x82 0x01 0x00 gives 256.
		if ((length & 0x80) != 0) {
			final int n = length & 0x7f;
			if (n != 2) throw new IOException(Strings.format(n, "unexpected length of length: "));
			if (position + n > this.length) throw new IOException("no length");
			length = 0;
			for (int q = 0; q < n; q++) {
				length = (length << 8) + (data[position++] & 0xff);
			}
		}
		final int start = position;
		if (start + length > this.length) throw new IOException("no value");
		final byte[] value = Arrays.copyOfRange(data, start, start + length);
		position += length;
		return new TlvEntry(value, tag, 1);
	}
}
