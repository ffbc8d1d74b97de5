/*
 * Stand-in for a physical IC card: the Japanese driver's licence, built from a card file; it
 * answers the app's APDUs in tests and in the start command.
 */
package standin.card;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.List;

/**
 * The driver's licence as its public specification lays it out: PIN1 and PIN2 in the MF, verified
 * by their key references 81 and 82, and the licence application DF1 A0 00 00 02 31 01 00..
 * holding the entries (EF01), the registered domicile (EF02, PIN2 as well), the external
 * characters (EF03), the changes' external characters (EF05) and the signature (EF07). Files are
 * flat lists of one-byte-tag TLVs ended by FF filler; text is JIS X 0208 in byte pairs, with FFF1
 * to FFF7 for the card's external characters, whose glyphs the card file draws row by row.
 */
final class LicenceCard extends StandInCard {
	private static final Charset EUC_JP = Charset.forName("EUC-JP");

	LicenceCard(CardText t) throws GeneralSecurityException {
		int tries = t.number("pin_tries", 3);
		Pin pin1 = pin(mf, 0x81, t.get("pin1"), tries);
		Pin pin2 = pin(mf, 0x82, t.get("pin2"), tries);
		Df licence = df("A0000002310100000000000000000000");

		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		put(entries, 0x11, new byte[] {(byte) Integer.parseInt(t.get("jis_year"), 16)});
		put(entries, 0x12, jis(t.get("name")));
		put(entries, 0x13, jis(t.get("kana")));
		if (!t.get("alias", "").isEmpty()) {
			put(entries, 0x14, jis(t.get("alias")));
		}
		if (!t.get("unified_kana", "").isEmpty()) {
			put(entries, 0x15, jis(t.get("unified_kana")));
		}
		put(entries, 0x16, eraDate(t.get("birth")));
		put(entries, 0x17, jis(t.get("address")));
		put(entries, 0x18, eraDate(t.get("issued")));
		put(entries, 0x19, t.get("inquiry_number").getBytes(StandardCharsets.US_ASCII));
		put(entries, 0x1A, jis(t.get("colour")));
		put(entries, 0x1B, eraDate(t.get("expiry")));
		List<String> conditions = t.all("condition");
		for (int i = 0; i < conditions.size() && i < 4; i++) {
			put(entries, 0x1C + i, jis(conditions.get(i)));
		}
		put(entries, 0x20, jis(t.get("authority")));
		put(entries, 0x21, t.get("number").getBytes(StandardCharsets.US_ASCII));
		for (int tag = 0x22; tag <= 0x33; tag++) {
			String date = t.get("record." + Integer.toHexString(tag), "");
			if (!date.isEmpty()) {
				put(entries, tag, eraDate(date));
			}
		}
		byte[] ef1 = Tlv.padTo(entries.toByteArray(), 880, 0xFF, "EF 0001 (entries)");
		byte[] ef2 = Tlv.padTo(Tlv.of(0x41, jis(t.get("domicile"))), 82, 0xFF, "EF 0002 (registered domicile)");

		ByteArrayOutputStream first = new ByteArrayOutputStream();
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		put(second, 0xA0, new byte[] {(byte) ("yes".equals(t.get("additions", "no")) ? 0x11 : 0x00)});
		for (int i = 0; i < 7; i++) {
			List<String> rows = t.all("glyph.FFF" + (i + 1));
			if (!rows.isEmpty()) {
				put(i < 2 ? first : second, i < 2 ? 0x48 + i : 0xA1 + i - 2, glyph(rows));
			}
		}

		// A fresh key on every build, so EF 0007 differs each time a card is made from the same
		// file, unlike a real licence, which is signed once when issued and reads the same every
		// time.
		KeyPair signer = CardCrypto.rsa(2048);
		ByteArrayOutputStream signature = new ByteArrayOutputStream();
		put(signature, 0xB1, CardCrypto.sign("SHA256withRSA", signer.getPrivate(), ef1, ef2));
		put(signature, 0xB2, CardCrypto.random(16));
		put(signature, 0xB4, t.get("signature_issuer", "CN=Stand-in Licence Issuing CA").getBytes(StandardCharsets.US_ASCII));
		put(signature, 0xB5, t.get("signature_subject", "CN=Stand-in Licence Signer").getBytes(StandardCharsets.US_ASCII));
		put(signature, 0xB6, CardCrypto.digest("SHA-1", signer.getPublic().getEncoded()));

		file(licence, 0x0001, ef1, after(pin1));
		file(licence, 0x0002, ef2, after(pin1, pin2));
		file(licence, 0x0003, Tlv.padTo(first.toByteArray(), 256, 0xFF, "EF 0003 (external characters)"), after(pin1));
		file(licence, 0x0005, Tlv.padTo(second.toByteArray(), 640, 0xFF, "EF 0005 (changes' external characters)"), after(pin1));
		file(licence, 0x0007, Tlv.padTo(signature.toByteArray(), 512, 0xFF, "EF 0007 (signature)"), after(pin1));
	}

	/** VERIFY with P2 81 or 82 names the PIN by its reference: the PIN kept under it in the MF. */
	@Override
	byte[] respond(Apdu c) {
		Ef pin = c.cla == 0x00 && c.ins == 0x20 ? mf.files.get(c.p2) : null;
		if (pin == null || pin.pin == null) {
			return super.respond(c);
		}
		Ef selected = currentEf;
		currentEf = pin;
		byte[] answer = super.respond(new Apdu(c.cla, c.ins, c.p1, 0x80, c.data, c.ne, c.anyLength));
		currentEf = selected;
		return answer;
	}

	private static void put(ByteArrayOutputStream out, int tag, byte[] value) {
		byte[] tlv = Tlv.of(tag, value);
		out.write(tlv, 0, tlv.length);
	}

	/**
	 * Text as JIS X 0208 byte pairs: ASCII is taken in its full-width form, {FFF1} to {FFF7}
	 * stand for the external characters.
	 */
	static byte[] jis(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '{' && text.startsWith("FFF", i + 1) && i + 5 < text.length() && text.charAt(i + 5) == '}') {
				out.write(0xFF);
				out.write(Integer.parseInt(text.substring(i + 3, i + 5), 16));
				i += 5;
				continue;
			}
			if (c == ' ') {
				c = '\u3000';
			} else if (c == '-') {
				c = '\u2212';
			} else if (c > ' ' && c < 0x7F) {
				c = (char) (c - 0x21 + 0xFF01);
			}
			byte[] b = String.valueOf(c).getBytes(EUC_JP);
			if (b.length != 2 || (b[0] & 0xFF) < 0xA1 || (b[1] & 0xFF) < 0xA1) {
				throw new IllegalArgumentException("not in JIS X 0208: " + c);
			}
			out.write(b[0] & 0x7F);
			out.write(b[1] & 0x7F);
		}
		return out.toByteArray();
	}

	/**
	 * A date YYYYMMDD as the Japanese era (1 Meiji to 5 Reiwa) and the year, month and day in it,
	 * packed in BCD behind a zero nibble: 0E YY MM DD.
	 */
	static byte[] eraDate(String date) {
		int ymd = Integer.parseInt(date);
		int[][] eras = {{20190501, 5, 2018}, {19890108, 4, 1988}, {19261225, 3, 1925}, {19120730, 2, 1911}, {18680908, 1, 1867}};
		for (int[] era : eras) {
			if (ymd >= era[0]) {
				String digits = "0" + era[1] + String.format("%02d", ymd / 10000 - era[2]) + date.substring(4, 8);
				byte[] out = new byte[4];
				for (int i = 0; i < 4; i++) {
					out[i] = (byte) ((digits.charAt(2 * i) - '0') << 4 | (digits.charAt(2 * i + 1) - '0'));
				}
				return out;
			}
		}
		throw new IllegalArgumentException("date before the Meiji era: " + date);
	}

	/**
	 * A glyph drawn in rows of '#' (ink) and '.', one row a line: its side in BCD, then the
	 * pixels as one run of bits, ink set.
	 */
	static byte[] glyph(List<String> rows) {
		int size = rows.size();
		if (size > 99) {
			throw new IllegalArgumentException("a glyph is at most 99 pixels square");
		}
		byte[] out = new byte[1 + (size * size + 7) / 8];
		out[0] = (byte) ((size / 10) << 4 | size % 10);
		for (int y = 0; y < size; y++) {
			String row = rows.get(y);
			if (row.length() != size) {
				throw new IllegalArgumentException("glyph row " + (y + 1) + " is not " + size + " pixels: " + row);
			}
			for (int x = 0; x < size; x++) {
				if (row.charAt(x) == '#') {
					int bit = y * size + x;
					out[1 + bit / 8] |= (byte) (0x80 >> (bit % 8));
				}
			}
		}
		return out;
	}
}
