/*
 * Decodes a bitmap glyph from a BCD size byte followed by packed pixel bits, unpacked by
 * BitUnpackInputStream into a size-by-size image with every bit inverted. The image is turned into
 * a PNG either as a base64 descriptor map or as an inline HTML img tag in toString.
 */
package driverlicense;

import app.json.JsonMap;
import tiff.BitUnpackInputStream;
import util.table.Base64Util;
import app.card.CardKeys;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class DriverLicenseExternalCharacter {
	public final byte[] rawData;
	public final int size;
	public final byte[] imageData;

	public DriverLicenseExternalCharacter(final byte[] dataEncoded) throws IOException {
		if (dataEncoded.length < 2) throw new IOException("few encoded bytes");
		//	the size byte is BCD-encoded
		final int sizeByte = dataEncoded[0] & 0xff;
		// Each nibble must be a decimal digit, so 0x24 gives size 24 while 0x1A is rejected;
		// stride is then (24 + 7) / 8 = 3 bytes per row and buf holds 72 bytes.
		if ((sizeByte >> 4) > 9 || (sizeByte & 0x0f) > 9) throw new IOException("invalid size byte");
		size = (sizeByte >> 4) * 10 + (sizeByte & 0x0f);
		final int stride = (size + 7) / 8;
		rawData = Arrays.copyOfRange(dataEncoded, 1, dataEncoded.length);
		final InputStream is = new ByteArrayInputStream(rawData);
		final BitUnpackInputStream pis = new BitUnpackInputStream(is, size, 1);
		final byte[] buf = new byte[stride * size];
		int p = 0;
		int q;
		// Reads repeatedly because one read may return fewer bytes than asked; the loop stops when
		// buf is full or the stream reports its end.
		do {
			q = pis.read(buf, p, buf.length - p);
			p += q;
		} while (p < buf.length && q > -1);
		//	invert every bit
		for (int n = 0; n < buf.length; n++) {
			buf[n] = (byte)~buf[n];
		}
		imageData = buf;
	}
	
	public JsonMap toDescriptor() throws IOException {
		final JsonMap map = new JsonMap();
		map.put("type", "image/png");
		map.put("value", Base64Util.encode(CardKeys.toPng(imageData, size, size)));
		return map;
	}
	
	@Override public String toString() {
		final StringBuffer buffer = new StringBuffer("DriverLicenseExternalCharactor: ");
		buffer.append("psize=" + size);
		buffer.append(", len=" + rawData.length);
		buffer.append(", data=" + CardKeys.toHex("", rawData));
		buffer.append("\n");
		try {
			buffer.append("html: " + new StringBuffer("<img src=\"data:image/png;base64,")
					.append(Base64Util.encode(CardKeys.toPng(imageData, size, size)))
					.append("\" style=\"height: 1em; position: relative; top: 0.14em;\"/>").toString());
		} catch (IOException e) {
			// A PNG encoding failure is written into the text, so toString does not propagate the
			// IOException.
			buffer.append(e);
		}
		return buffer.toString();
	}
}
