/*
 * Stand-in for a physical IC card: the contactless card a person holds to the phone, which
 * cannot be had here. It answers the APDUs the app sends (ISO/IEC 7816-4) from the files and keys
 * it holds, doing the card's side of each protocol; ShadowStandInIsoDep routes IsoDep to it.
 */
package standin.card;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.bouncycastle.util.encoders.Hex;

/**
 * A contactless IC card: a master file with dedicated files found by name, elementary files,
 * PINs with try counters, private keys, and the state a card keeps while it is powered (the
 * selected files, the PINs verified, the last challenge). {@link #load} makes one of the four
 * kinds from a card file; a subclass with no files of its own is a card the app does not know.
 */
public abstract class StandInCard {
	static final int OK = 0x9000;

	/** A PIN and its try counter, which outlives the card's power. */
	static final class Pin {
		final Df owner;
		final byte[] value;
		final int tries;
		int left;

		Pin(Df owner, byte[] value, int tries) {
			this.owner = owner;
			this.value = value;
			this.tries = tries;
			this.left = tries;
		}
	}

	/** An elementary file: data to read, a PIN to verify, or a private key to use. */
	static final class Ef {
		final byte[] data;
		final Pin pin;
		final PrivateKey key;
		final BooleanSupplier access;

		Ef(byte[] data, Pin pin, PrivateKey key, BooleanSupplier access) {
			this.data = data;
			this.pin = pin;
			this.key = key;
			this.access = access;
		}
	}

	/** A dedicated file (or the master file, which has no name) with its EFs and key references. */
	static final class Df {
		final byte[] name;
		final Map<Integer, Ef> files = new HashMap<>();
		final Map<Integer, Ef> keys = new HashMap<>();

		Df(byte[] name) {
			this.name = name;
		}
	}

	/** A command APDU in short or extended form; ne is 0 without Le, anyLength when Le was 00. */
	static final class Apdu {
		final int cla;
		final int ins;
		final int p1;
		final int p2;
		final byte[] data;
		final int ne;
		final boolean anyLength;

		Apdu(int cla, int ins, int p1, int p2, byte[] data, int ne, boolean anyLength) {
			this.cla = cla;
			this.ins = ins;
			this.p1 = p1;
			this.p2 = p2;
			this.data = data;
			this.ne = ne;
			this.anyLength = anyLength;
		}

		/** Null for a command whose length fits none of the ISO/IEC 7816-3 cases. */
		static Apdu parse(byte[] b) {
			if (b.length < 4) {
				return null;
			}
			int cla = b[0] & 0xFF;
			int ins = b[1] & 0xFF;
			int p1 = b[2] & 0xFF;
			int p2 = b[3] & 0xFF;
			byte[] none = new byte[0];
			if (b.length == 4) {
				return new Apdu(cla, ins, p1, p2, none, 0, false);
			}
			int b4 = b[4] & 0xFF;
			if (b.length == 5) {
				return new Apdu(cla, ins, p1, p2, none, b4 == 0 ? 256 : b4, b4 == 0);
			}
			if (b4 != 0) {
				byte[] data = Arrays.copyOfRange(b, 5, Math.min(b.length, 5 + b4));
				if (b.length == 5 + b4) {
					return new Apdu(cla, ins, p1, p2, data, 0, false);
				}
				if (b.length == 6 + b4) {
					int le = b[5 + b4] & 0xFF;
					return new Apdu(cla, ins, p1, p2, data, le == 0 ? 256 : le, le == 0);
				}
				return null;
			}
			if (b.length < 7) {
				return null;
			}
			int n = (b[5] & 0xFF) << 8 | (b[6] & 0xFF);
			if (b.length == 7) {
				return new Apdu(cla, ins, p1, p2, none, n == 0 ? 65536 : n, n == 0);
			}
			if (n == 0 || b.length < 7 + n) {
				return null;
			}
			byte[] data = Arrays.copyOfRange(b, 7, 7 + n);
			if (b.length == 7 + n) {
				return new Apdu(cla, ins, p1, p2, data, 0, false);
			}
			if (b.length == 9 + n) {
				int le = (b[7 + n] & 0xFF) << 8 | (b[8 + n] & 0xFF);
				return new Apdu(cla, ins, p1, p2, data, le == 0 ? 65536 : le, le == 0);
			}
			return null;
		}
	}

	static final BooleanSupplier FREE = () -> true;

	final Df mf = new Df(null);
	final List<Df> dfs = new ArrayList<>();
	final Set<Pin> verified = new HashSet<>();
	Df currentDf = mf;
	Ef currentEf;
	byte[] challenge;

	/** Set by a successful mutual authentication: K.IFD xor K.ICC and the two challenges. */
	byte[] keySeed;
	byte[] rndIcc;
	byte[] rndIfd;

	private final List<Runnable> registrations = new ArrayList<>();
	private final List<Runnable> withdrawals = new ArrayList<>();

	/** A card file (see stubs/card/samples) read as UTF-8. */
	public static StandInCard load(String path) throws IOException {
		return parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	/** A card from the text of a card file; its keys are made now, so each card is a new one. */
	public static StandInCard parse(String text) throws IOException {
		CardText t = new CardText(text);
		try {
			switch (t.get("type")) {
				case "mynumber":
					return new MyNumberCard(t);
				case "licence":
					return new LicenceCard(t);
				case "passport":
					return new PassportCard(t);
				case "residence":
					return new ResidenceCard(t);
				default:
					throw new IllegalArgumentException("unknown card type: " + t.get("type"));
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Adds the card's issuer keys and certificates to the app's trust lists (which ship empty),
	 * each in the form its reader takes.
	 */
	public final void registerTrust() {
		registrations.forEach(Runnable::run);
	}

	/** Takes out again what registerTrust added. */
	public final void withdrawTrust() {
		withdrawals.forEach(Runnable::run);
	}

	/**
	 * One command APDU in, the response APDU (data and status word) out. A test may override it to
	 * make the card answer one command otherwise.
	 */
	public byte[] transceive(byte[] command) {
		Apdu c = Apdu.parse(command);
		return c == null ? status(0x6700) : respond(c);
	}

	/** Power on: the master file selected, no PIN verified, no challenge, no session. */
	void reset() {
		currentDf = mf;
		currentEf = null;
		verified.clear();
		challenge = null;
		keySeed = null;
	}

	/** The commands of ISO/IEC 7816-4 the card knows, and the proprietary signing command 80 2A. */
	byte[] respond(Apdu c) {
		try {
			if (c.cla == 0x80 && c.ins == 0x2A) {
				return sign(c);
			}
			// In this method every class byte other than 00 is refused with 6E00, except the 80 of
			// the signing command above, so the chaining, secure-messaging and logical-channel
			// classes of ISO/IEC 7816-4 get no answer.
			if (c.cla != 0x00) {
				return status(0x6E00);
			}
			switch (c.ins) {
				case 0xA4:
					return select(c);
				case 0xB0:
					return readBinary(c);
				case 0x20:
					return verify(c);
				case 0x84:
					return getChallenge(c);
				case 0x82:
					return externalAuthenticate(c);
				case 0x88:
					return internalAuthenticate(c);
				default:
					return status(0x6D00);
			}
		} catch (GeneralSecurityException e) {
			return status(0x6F00);
		}
	}

	/** No authentication key of the card's own: INS not supported. */
	byte[] externalAuthenticate(Apdu c) throws GeneralSecurityException {
		return status(0x6D00);
	}

	/** No authentication key of the card's own: INS not supported. */
	byte[] internalAuthenticate(Apdu c) throws GeneralSecurityException {
		return status(0x6D00);
	}

	private byte[] select(Apdu c) {
		// Only P1 00, 02 and 04 are taken, and P2 is never read: no FCI or FCP comes back whatever
		// P2 asks, and a select for the next occurrence finds the same first matching DF again.
		switch (c.p1) {
			case 0x00:
				if (c.data.length != 0 && !Arrays.equals(c.data, new byte[] {0x3F, 0x00})) {
					return status(0x6A82);
				}
				enter(mf);
				return status(OK);
			case 0x04:
				for (Df df : dfs) {
					if (c.data.length > 0 && c.data.length <= df.name.length
							&& Arrays.equals(c.data, Arrays.copyOf(df.name, c.data.length))) {
						enter(df);
						return status(OK);
					}
				}
				return status(0x6A82);
			case 0x02:
				if (c.data.length != 2) {
					return status(0x6700);
				}
				Ef ef = currentDf.files.get((c.data[0] & 0xFF) << 8 | (c.data[1] & 0xFF));
				if (ef == null) {
					return status(0x6A82);
				}
				currentEf = ef;
				return status(OK);
			default:
				return status(0x6A86);
		}
	}

	/** Another DF ends what was verified in the last one; PINs of the MF stay verified. */
	private void enter(Df df) {
		if (df != currentDf) {
			verified.removeIf(p -> p.owner != mf);
		}
		currentDf = df;
		currentEf = null;
	}

	/** A short read at the file's end says so (6282) unless Le asked for whatever there is. */
	private byte[] readBinary(Apdu c) {
		// Reading by short EF identifier (P1 bit 8 set), which ISO/IEC 7816-4 defines, is refused
		// here with 6A81, so only the EF selected before can be read.
		if ((c.p1 & 0x80) != 0) {
			return status(0x6A81);
		}
		Ef ef = currentEf;
		if (ef == null) {
			return status(0x6986);
		}
		if (ef.data == null) {
			return status(0x6981);
		}
		if (!ef.access.getAsBoolean()) {
			return status(0x6982);
		}
		if (c.ne == 0) {
			return status(0x6700);
		}
		int offset = c.p1 << 8 | c.p2;
		if (offset >= ef.data.length) {
			return status(0x6B00);
		}
		int n = Math.min(c.ne, ef.data.length - offset);
		return answer(Arrays.copyOfRange(ef.data, offset, offset + n), n < c.ne && !c.anyLength ? 0x6282 : OK);
	}

	/** VERIFY of the selected PIN EF (P2 80); without data it tells the tries left. */
	private byte[] verify(Apdu c) {
		// P2 must be exactly 80, so the reference number in its low bits is always 0 and the PIN
		// checked is the one of the selected EF, where ISO/IEC 7816-4 lets P2 name the reference
		// itself.
		if (c.p1 != 0x00 || c.p2 != 0x80) {
			return status(0x6A86);
		}
		Pin pin = currentEf == null ? null : currentEf.pin;
		if (pin == null) {
			return status(0x6A88);
		}
		if (c.data.length == 0) {
			return verified.contains(pin) ? status(OK) : status(0x63C0 | pin.left);
		}
		if (pin.left == 0) {
			return status(0x6984);
		}
		if (Arrays.equals(c.data, pin.value)) {
			pin.left = pin.tries;
			verified.add(pin);
			return status(OK);
		}
		pin.left--;
		verified.remove(pin);
		return status(0x63C0 | pin.left);
	}

	private byte[] getChallenge(Apdu c) {
		// Only Le 8 is taken; any other length, Le 00 included, is refused with 6700.
		if (c.ne != 8) {
			return status(0x6700);
		}
		challenge = CardCrypto.random(8);
		return answer(challenge, OK);
	}

	/**
	 * Signs the data (a DigestInfo) with PKCS #1 v1.5: P1 80 uses the key of the selected key EF,
	 * any other P1 the key the DF holds under that reference.
	 */
	private byte[] sign(Apdu c) throws GeneralSecurityException {
		Ef ef = c.p1 == 0x80 ? currentEf : currentDf.keys.get(c.p1);
		if (ef == null || ef.key == null) {
			return status(0x6A88);
		}
		if (!ef.access.getAsBoolean()) {
			return status(0x6982);
		}
		if (c.data.length > ((RSAKey) ef.key).getModulus().bitLength() / 8 - 11) {
			return status(0x6700);
		}
		return answer(CardCrypto.rsaPrivate(ef.key, c.data, true), OK);
	}

	/**
	 * The card's side of the key establishment of ISO/IEC 11770-2 mechanism 6 that the passport's
	 * BAC (ICAO 9303-11) and the residence card's mutual authentication share: the reader's
	 * cryptogram E.IFD with its MAC is checked against the last challenge, and the card answers
	 * with E.ICC = {RND.ICC, RND.IFD, K.ICC} and its MAC. 6300 when the keys do not match.
	 */
	final byte[] mutualAuthentication(Apdu c, byte[] kEnc, byte[] kMac) throws GeneralSecurityException {
		keySeed = null;
		byte[] rnd = challenge;
		challenge = null;
		if (rnd == null) {
			return status(0x6985);
		}
		if (c.data.length != 40) {
			return status(0x6700);
		}
		byte[] eIfd = Arrays.copyOf(c.data, 32);
		if (!Arrays.equals(Arrays.copyOfRange(c.data, 32, 40), CardCrypto.mac(kMac, CardCrypto.pad(eIfd)))) {
			return status(0x6300);
		}
		byte[] s = CardCrypto.des3(kEnc, eIfd, false);
		if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rnd)) {
			return status(0x6300);
		}
		byte[] kIcc = CardCrypto.random(16);
		rndIcc = rnd;
		rndIfd = Arrays.copyOf(s, 8);
		keySeed = CardCrypto.xor(Arrays.copyOfRange(s, 16, 32), kIcc);
		byte[] eIcc = CardCrypto.des3(kEnc, Tlv.cat(rndIcc, rndIfd, kIcc), true);
		return answer(Tlv.cat(eIcc, CardCrypto.mac(kMac, CardCrypto.pad(eIcc))), OK);
	}

	// ---- building the card's files

	final Df df(String name) {
		Df df = new Df(Hex.decode(name));
		dfs.add(df);
		return df;
	}

	static void file(Df df, int id, byte[] data, BooleanSupplier access) {
		df.files.put(id, new Ef(data, null, null, access));
	}

	static Pin pin(Df df, int id, String value, int tries) {
		Pin pin = new Pin(df, value.getBytes(StandardCharsets.US_ASCII), tries);
		df.files.put(id, new Ef(null, pin, null, FREE));
		return pin;
	}

	/** A key EF: selected, then used by the signing command with P1 80. */
	static void keyFile(Df df, int id, PrivateKey key, BooleanSupplier access) {
		df.files.put(id, new Ef(null, null, key, access));
	}

	/** A key the DF uses under a reference given in P1 of the signing command. */
	static void keyReference(Df df, int reference, PrivateKey key, BooleanSupplier access) {
		df.keys.put(reference, new Ef(null, null, key, access));
	}

	final BooleanSupplier after(Pin... pins) {
		return () -> verified.containsAll(Arrays.asList(pins));
	}

	final void trust(Runnable register, Runnable withdraw) {
		registrations.add(register);
		withdrawals.add(withdraw);
	}

	/** A secure messaging data object with a DER length. */
	static byte[] dataObject(int tag, byte[] value) {
		int n = value.length;
		byte[] length = n < 0x80 ? new byte[] {(byte) n}
				: n < 0x100 ? new byte[] {(byte) 0x81, (byte) n} : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
		return Tlv.cat(new byte[] {(byte) tag}, length, value);
	}

	static byte[] answer(byte[] data, int sw) {
		return Tlv.cat(data, new byte[] {(byte) (sw >> 8), (byte) sw});
	}

	static byte[] status(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}

	static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}

	/** A plain grey head-and-shoulders picture as JPEG, the card's stand-in for a face photo. */
	static byte[] portrait(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(215, 215, 215));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(110, 110, 110));
		g.fillOval(width / 10, height * 7 / 10, width * 8 / 10, height * 6 / 10);
		g.setColor(new Color(150, 150, 150));
		g.fillOval(width * 3 / 10, height / 6, width * 4 / 10, height * 5 / 10);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		return out.toByteArray();
	}
}
