/*
 * Stand-in for a physical IC card: the residence card (or special permanent resident
 * certificate), built from a card file; it answers the app's APDUs in tests and in the start
 * command.
 */
package standin.card;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * The residence card: in the MF the common data (EF 000B) and the card type (EF 000A, 1 residence
 * card, 2 special permanent resident certificate); after the mutual authentication keyed by the
 * card number and the card number's secure VERIFY, the front image and the face image (DF
 * ..4F02, read only by secure READ BINARY), the address records and, for type 1, the three
 * further back-side files (DF ..4F03), and the issuer's signature over both images (DF ..4F04).
 */
final class ResidenceCard extends StandInCard {
	private final byte[] cardNumber;
	/** K.Enc = K.MAC: the first 16 bytes of SHA-1 over the card number. */
	private final byte[] authKey;

	/** K.IFD xor K.ICC after the mutual authentication. */
	private byte[] sessionKey;
	private boolean authenticated;
	/** True while a secure READ BINARY is carried out. */
	private boolean secureRead;

	ResidenceCard(CardText t) throws GeneralSecurityException, IOException {
		String number = t.get("card_number").toUpperCase();
		if (number.length() != 12) {
			throw new IllegalArgumentException("card_number has 12 characters");
		}
		cardNumber = number.getBytes(StandardCharsets.US_ASCII);
		authKey = Arrays.copyOf(CardCrypto.digest("SHA-1", cardNumber), 16);
		String type = t.get("card_type");
		BooleanSupplier afterAuthentication = () -> authenticated;
		BooleanSupplier secured = () -> authenticated && secureRead;

		file(mf, 0x000B, Tlv.of(0xC0, new byte[] {0x01, 0x00, 0x00, 0x00}), FREE);
		file(mf, 0x000A, Tlv.of(0xC1, Tlv.text(type)), FREE);

		Df images = df("D392F0004F0200000000000000000000");
		// The front image is 7000 zero bytes, where a real card holds the image of its printed
		// face.
		byte[] front = new byte[7000];
		byte[] face = Tlv.padTo(portrait(120, 160), 3000, 0x00, "face image");
		file(images, 0x0005, Tlv.of(0xD0, front), secured);
		file(images, 0x0006, Tlv.of(0xD1, face), secured);

		Df back = df("D392F0004F0300000000000000000000");
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		for (String record : t.all("address")) {
			String[] f = record.split("\\|", 3);
			if (f.length != 3) {
				throw new IllegalArgumentException("address is date | code | address: " + record);
			}
			byte[] tlv = Tlv.of(0x11, Tlv.of(0x12, Tlv.text(f[0].trim())), Tlv.of(0x13, Tlv.text(f[1].trim())), Tlv.of(0x14, Tlv.text(f[2].trim())));
			records.write(tlv, 0, tlv.length);
		}
		file(back, 0x0001, Tlv.padTo(records.toByteArray(), 342, 0x00, "address records"), afterAuthentication);
		if ("1".equals(type)) {
			file(back, 0x0002, Tlv.of(0x15, Tlv.padTo(Tlv.text(t.get("permission", "")), 120, 0x00, "permission")), afterAuthentication);
			file(back, 0x0003, Tlv.of(0x16, Tlv.padTo(Tlv.text(t.get("permission_2", "")), 120, 0x00, "permission_2")), afterAuthentication);
			file(back, 0x0004, Tlv.of(0x17, Tlv.text("yes".equals(t.get("extension_applied", "no")) ? "1" : "0")), afterAuthentication);
		}

		Df signature = df("D392F0004F0400000000000000000000");
		KeyPair issuer = CardCrypto.rsa(2048);
		String issuerName = "O=Stand-in, CN=Stand-in Residence Card Issuer";
		// The issuer is a self-signed certificate made here per card. A real card's signature
		// comes from the issuing authority's key, not one generated on the spot.
		X509Certificate certificate = CardCrypto.certificate(issuerName, issuer.getPrivate(), issuerName, issuer.getPublic(), true, KeyUsage.digitalSignature | KeyUsage.keyCertSign, null);
		file(signature, 0x0002, Tlv.cat(Tlv.of(0xDA, CardCrypto.sign("SHA256withRSA", issuer.getPrivate(), front, face)),
				Tlv.of(0xDB, Tlv.padTo(certificate.getEncoded(), 1200, 0x00, "issuer certificate"))), afterAuthentication);
	}

	@Override
	void reset() {
		super.reset();
		sessionKey = null;
		authenticated = false;
	}

	/** Class 08: the secure VERIFY of the card number and the secure READ BINARY. */
	@Override
	byte[] respond(Apdu c) {
		if (c.cla != 0x08) {
			return super.respond(c);
		}
		if (sessionKey == null) {
			return status(0x6982);
		}
		if (c.ins == 0x20 && c.p1 == 0x00 && c.p2 == 0x86) {
			byte[] plain = c.data.length == 19 && (c.data[0] & 0xFF) == 0x86 && c.data[1] == 0x11 && c.data[2] == 0x01
					? CardCrypto.unpad(CardCrypto.des3(sessionKey, Arrays.copyOfRange(c.data, 3, 19), false)) : null;
			if (plain == null) {
				return status(0x6988);
			}
			authenticated = Arrays.equals(plain, cardNumber);
			return status(authenticated ? OK : 0x6300);
		}
		if (c.ins == 0xB0) {
			if (c.data.length != 4 || (c.data[0] & 0xFF) != 0x96 || c.data[1] != 0x02) {
				return status(0x6988);
			}
			int ne = (c.data[2] & 0xFF) << 8 | (c.data[3] & 0xFF);
			byte[] r;
			secureRead = true;
			try {
				r = super.respond(new Apdu(0x00, c.ins, c.p1, c.p2, new byte[0], ne == 0 ? 65536 : ne, ne == 0));
			} finally {
				secureRead = false;
			}
			if (r.length == 2) {
				return r;
			}
			byte[] enciphered = CardCrypto.des3(sessionKey, CardCrypto.pad(Arrays.copyOf(r, r.length - 2)), true);
			return Tlv.cat(dataObject(0x86, Tlv.cat(new byte[] {0x01}, enciphered)), Arrays.copyOfRange(r, r.length - 2, r.length));
		}
		return status(0x6D00);
	}

	/** The mutual authentication keyed by the card number; its key seed is the session key. */
	@Override
	byte[] externalAuthenticate(Apdu c) throws GeneralSecurityException {
		authenticated = false;
		byte[] r = mutualAuthentication(c, authKey, authKey);
		sessionKey = keySeed;
		return r;
	}
}
