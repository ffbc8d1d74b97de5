/*
 * Stand-in for a physical IC card: part of the card that answers the app's APDUs in tests and
 * in the start command, since no card or NFC reader exists here.
 */
package standin.card;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * BER-TLV as the card writes its files: one- or two-byte tags, and a length that is one byte
 * below 128 and otherwise the two-byte long form 82 xx xx (the only long form the app's readers
 * take).
 */
final class Tlv {
	private Tlv() {
	}

	/** A tag above FF is written as two bytes. */
	static byte[] of(int tag, byte[]... value) {
		byte[] v = cat(value);
		// A value of 128 to 255 bytes gets 82 00 xx here, where DER would write the shorter 81 xx;
		// 200 bytes, for example, gives 82 00 C8.
		return cat(tag(tag), v.length < 0x80 ? new byte[] {(byte) v.length} : longLength(v.length), v);
	}

	/** Always the long form 82 xx xx, for files whose readers count on a fixed header size. */
	static byte[] longForm(int tag, byte[]... value) {
		byte[] v = cat(value);
		return cat(tag(tag), longLength(v.length), v);
	}

	static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/** The content followed by fill bytes up to size; content longer than size is refused. */
	static byte[] padTo(byte[] content, int size, int fill, String what) {
		if (content.length > size) {
			throw new IllegalArgumentException(what + " needs " + content.length + " bytes, the file holds " + size);
		}
		byte[] out = Arrays.copyOf(content, size);
		Arrays.fill(out, content.length, size, (byte) fill);
		return out;
	}

	private static byte[] tag(int tag) {
		return tag > 0xFF ? new byte[] {(byte) (tag >> 8), (byte) tag} : new byte[] {(byte) tag};
	}

	private static byte[] longLength(int length) {
		if (length > 0xFFFF) {
			throw new IllegalArgumentException("value too long: " + length);
		}
		return new byte[] {(byte) 0x82, (byte) (length >> 8), (byte) length};
	}
}
