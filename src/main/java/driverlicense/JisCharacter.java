/*
 * Converts one two-byte JIS code to a single Java char as the object is built. Callers pass the
 * first and second bytes, and toString returns that char.
 */
package driverlicense;

import java.nio.charset.Charset;

/**
 * One character of the licence's text, given as a JIS X 0208 code pair. Pairs FFF1 to FFF7 are
 * the licence's external characters, whose glyphs the card holds: they keep their code in
 * externalCode and print as the geta mark. Every other pair is decoded as EUC-JP, whose bytes are
 * the JIS bytes with the high bit set; a pair outside JIS X 0208 becomes U+FFFD.
 */
public final class JisCharacter {
	private static final Charset EUC_JP = Charset.forName("EUC-JP");

	public final int character;
	/**
	 * 0 for a JIS X 0208 character, or the pair's code for an external character.
	 */
	public final int externalCode;

	public JisCharacter(final int first, final int second) {
		// Example: first 0xff and second 0xf3 give code 0xfff3, which is an external character.
		final int code = (first << 8) | second;
		if (code >= 0xfff1 && code <= 0xfff7) {
			externalCode = code;
			character = 0x3013;
		} else if (first >= 0x21 && first <= 0x7e && second >= 0x21 && second <= 0x7e) {
			externalCode = 0;
			// Only the first decoded char is kept, because one valid pair decodes to one char.
			character = new String(new byte[] { (byte)(first | 0x80), (byte)(second | 0x80) }, EUC_JP).charAt(0);
		} else {
			externalCode = 0;
			character = 0xfffd;
		}
	}

	@Override public String toString() {
		// The cast keeps the low 16 bits, and every value set in the constructor fits in a char.
		return String.valueOf((char)character);
	}
}
