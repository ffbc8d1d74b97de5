/*
 * Stand-in for a physical IC card: the My Number card with its JPKI application, built from a
 * card file; it answers the app's APDUs in tests and in the start command.
 */
package standin.card;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Hex;

import app.cert.CertificateLoader;
import app.cert.CertificateTable;
import app.cert.CommandDefaults;
import app.cert.KeyRegistry;

/**
 * The My Number card: the input-support application (PIN on EF 0011; the my number, the four
 * attributes, their signature, the signer's certificate and the internal-authentication key),
 * the card-face application (the my number as its PIN on EF 0013; the signed card-face data),
 * and JPKI (PIN on EF 0018 guarding the authentication key; password on EF 001B guarding the
 * signing key and certificate; the other certificates free to read). The issuer's key signs the signer's certificate record; the signer's key
 * signs the files.
 */
final class MyNumberCard extends StandInCard {
	/** DigestInfo header for a SHA-256 hash list of three 32-byte hashes (96 bytes). */
	private static final byte[] HASH_LIST_PREFIX = Hex.decode("3071300D060960864801650304020105000460");

	MyNumberCard(CardText t) throws GeneralSecurityException, IOException {
		String name = t.get("name");
		String address = t.get("address");
		String birth = t.get("birth");
		String sex = t.get("sex");
		String number = t.get("my_number");
		if (birth.length() != 8 || sex.length() != 1 || !number.matches("[0-9]{12}")) {
			throw new IllegalArgumentException("birth is YYYYMMDD, sex one digit, my_number twelve digits");
		}

		KeyPair issuer = CardCrypto.rsa(2048);
		KeyPair signer = CardCrypto.rsa(2048);
		KeyPair card = CardCrypto.rsa(2048);
		byte[] issuerId = keyId(issuer);
		byte[] signerId = keyId(signer);
		byte[] signerCertificate = Tlv.padTo(certificateRecord(issuerId, signerId, signer, issuer.getPrivate()), 568, 0xFF, "EF 0004");

		// input-support application
		Df input = df("D3921000310001010408");
		Pin pin = pin(input, 0x0011, t.get("pin"), t.number("pin_tries", 3));
		BooleanSupplier afterPin = after(pin);
		byte[] myNumber = Tlv.padTo(Tlv.of(0xFF40, ascii(number)), 17, 0xFF, "EF 0001");
		byte[][] fields = {Tlv.text(name), Tlv.text(address), ascii(birth), ascii(sex)};
		byte[] header = new byte[8];
		for (int i = 0; i < fields.length; i++) {
			header[2 * i] = (byte) (fields[i].length >> 8);
			header[2 * i + 1] = (byte) fields[i].length;
		}
		byte[] attributes = Tlv.cat(Tlv.of(0xDF22, fields[0]), Tlv.of(0xDF23, fields[1]), Tlv.of(0xDF24, fields[2]), Tlv.of(0xDF25, fields[3]));
		byte[] hashes = Tlv.cat(Tlv.of(0xDF31, CardCrypto.digest("SHA-256", myNumber)), Tlv.of(0xDF32, CardCrypto.digest("SHA-256", attributes)));
		byte[] cardKey = Tlv.of(0x7F49, CardCrypto.keyRecord(card.getPublic()));
		file(input, 0x0001, myNumber, afterPin);
		file(input, 0x0002, Tlv.of(0xFF20, Tlv.of(0xDF21, header), attributes), afterPin);
		file(input, 0x0003, Tlv.padTo(Tlv.of(0xFF30, hashes, Tlv.longForm(0xDF33, CardCrypto.sign("SHA256withRSA", signer.getPrivate(), hashes))), 336, 0xFF, "EF 0003"), afterPin);
		file(input, 0x0004, signerCertificate, afterPin);
		file(input, 0x0005, Tlv.of(0xFF50, Tlv.of(0xDF51, issuerId), Tlv.of(0xDF52, signerId)), afterPin);
		file(input, 0x0006, Tlv.padTo(Tlv.of(0x49, CardCrypto.keyRecord(card.getPublic())), 269, 0xFF, "EF 0006"), afterPin);
		file(input, 0x0007, Tlv.padTo(Tlv.of(0x7F21, cardKey, Tlv.longForm(0x5F37, CardCrypto.sign("SHA256withRSA", signer.getPrivate(), cardKey))), 537, 0xFF, "EF 0007"), afterPin);
		keyReference(input, 0x00, card.getPrivate(), afterPin);

		// card-face application: the hash list covers three fixed ranges of EF 0002
		Df face = df("D3921000310001010402");
		BooleanSupplier afterNumber = after(pin(face, 0x0013, number, t.number("my_number_tries", 10)));
		byte[] faceNumber = Tlv.of(0xFF40, ascii(number));
		byte[] faceHeader = Tlv.of(0xDF21, ascii(t.get("issued")), ascii(t.get("expiry")), new byte[] {0, 1});
		byte[] range1 = Tlv.cat(Tlv.of(0xDF22, ascii(birth)), Tlv.of(0xDF23, ascii(sex)), Tlv.of(0xDF29, CardCrypto.keyRecord(card.getPublic())));
		byte[] range2 = Tlv.cat(Tlv.longForm(0xDF25, Tlv.text(name)), Tlv.longForm(0xDF26, Tlv.text(address)));
		byte[] range3 = Tlv.longForm(0xDF27, portrait(90, 120));
		byte[] hashList = Tlv.cat(HASH_LIST_PREFIX, CardCrypto.digest("SHA-256", range1), CardCrypto.digest("SHA-256", range2), CardCrypto.digest("SHA-256", range3));
		// A card file may give issued and expiry dates of other lengths, but they must each be
		// eight characters. Otherwise this check rejects the card with an IllegalArgumentException
		// before any file is written.
		if (faceHeader.length != 21 || range1.length != 285) {
			throw new IllegalArgumentException("issued and expiry are YYYYMMDD");
		}
		byte[] numberHash = Tlv.of(0xDF41, CardCrypto.digest("SHA-256", faceNumber));
		file(face, 0x0002, Tlv.longForm(0xFF41, faceHeader, range1, range2, range3, Tlv.longForm(0xDF28, CardCrypto.rsaPrivate(signer.getPrivate(), hashList, true))), afterNumber);
		file(face, 0x0003, faceNumber, afterNumber);
		file(face, 0x0004, signerCertificate, afterNumber);
		file(face, 0x0005, Tlv.longForm(0xFF51, numberHash, Tlv.longForm(0xDF43, CardCrypto.sign("SHA256withRSA", signer.getPrivate(), numberHash))), afterNumber);

		// JPKI: the signing certificate carries the holder's attributes
		Df jpki = df("D392F000260100000001");
		Pin authPin = pin(jpki, 0x0018, t.get("jpki_pin"), t.number("jpki_pin_tries", 3));
		Pin password = pin(jpki, 0x001B, t.get("jpki_password").toUpperCase(), t.number("jpki_password_tries", 5));
		// Every key and both JPKI CA certificates are generated afresh for each card, and the CAs
		// are then registered below as trust anchors. On a real card the certificates chain to the
		// public JPKI certification authorities instead.
		KeyPair signCaKey = CardCrypto.rsa(2048);
		KeyPair authCaKey = CardCrypto.rsa(2048);
		KeyPair signKey = CardCrypto.rsa(2048);
		KeyPair authKey = CardCrypto.rsa(2048);
		String signCa = "Stand-in JPKI Sign CA";
		String authCa = "Stand-in JPKI User Authentication CA";
		String signCaName = "C=JP, O=Stand-in JPKI, CN=" + signCa;
		String authCaName = "C=JP, O=Stand-in JPKI, CN=" + authCa;
		X509Certificate signCaCertificate = CardCrypto.certificate(signCaName, signCaKey.getPrivate(), signCaName, signCaKey.getPublic(), true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
		X509Certificate authCaCertificate = CardCrypto.certificate(authCaName, authCaKey.getPrivate(), authCaName, authCaKey.getPublic(), true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
		GeneralNames holder = new GeneralNames(new GeneralName[] {
				otherName("1.2.392.200149.8.5.5.1", name),
				otherName("1.2.392.200149.8.5.5.2", address),
				otherName("1.2.392.200149.8.5.5.3", birth),
				otherName("1.2.392.200149.8.5.5.4", sex),
				otherName("1.2.392.200149.8.5.5.5", zeros(name)),
				otherName("1.2.392.200149.8.5.5.6", zeros(address))});
		X509Certificate signCertificate = CardCrypto.certificate(signCaName, signCaKey.getPrivate(), "C=JP, CN=" + hex(CardCrypto.random(8)), signKey.getPublic(), false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, holder);
		X509Certificate authCertificate = CardCrypto.certificate(authCaName, authCaKey.getPrivate(), "C=JP, CN=" + hex(CardCrypto.random(8)), authKey.getPublic(), false, KeyUsage.digitalSignature, null);
		file(jpki, 0x0001, signCertificate.getEncoded(), after(password));
		file(jpki, 0x0002, signCaCertificate.getEncoded(), FREE);
		file(jpki, 0x000A, authCertificate.getEncoded(), FREE);
		file(jpki, 0x000B, authCaCertificate.getEncoded(), FREE);
		keyFile(jpki, 0x0017, authKey.getPrivate(), after(authPin));
		keyFile(jpki, 0x001A, signKey.getPrivate(), after(password));

		// KeyRegistry: the issuer's key by its key ID; the JPKI CAs as anchors and by name
		String issuerKeyId = hex(issuerId);
		String issuerKey = masked(issuer.getPublic().getEncoded());
		trust(() -> KeyRegistry.keys.put(issuerKeyId, issuerKey), () -> KeyRegistry.keys.remove(issuerKeyId));
		String[] caNames = {signCa, authCa};
		X509Certificate[] caCertificates = {signCaCertificate, authCaCertificate};
		for (int i = 0; i < caNames.length; i++) {
			String caName = caNames[i];
			String entry = masked(caCertificates[i].getEncoded());
			trust(() -> CommandDefaults.DEFAULT.add(entry), () -> CommandDefaults.DEFAULT.remove(entry));
			trust(() -> CertificateTable.entries.put(caName, entry), () -> CertificateTable.entries.remove(caName));
		}
	}

	/** A 16-byte key ID: the start of SHA-256 over the key record. */
	private static byte[] keyId(KeyPair pair) throws GeneralSecurityException {
		return Arrays.copyOf(CardCrypto.digest("SHA-256", CardCrypto.keyRecord(pair.getPublic())), 16);
	}

	/**
	 * The certificate record of EF 0004: the issuer's key ID, the subject's key ID and the
	 * subject's key record (297 bytes), then the issuer's SHA256withRSA signature over them.
	 */
	private static byte[] certificateRecord(byte[] issuerId, byte[] subjectId, KeyPair subject, PrivateKey issuerKey)
			throws GeneralSecurityException {
		byte[] body = Tlv.cat(issuerId, subjectId, CardCrypto.keyRecord(subject.getPublic()));
		return Tlv.of(0x7F21, Tlv.of(0x7F4E, body), Tlv.longForm(0x5F37, CardCrypto.sign("SHA256withRSA", issuerKey, body)));
	}

	/** otherName: the OID and [0] EXPLICIT UTF8String. */
	private static GeneralName otherName(String oid, String value) {
		return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
				new ASN1ObjectIdentifier(oid), new DERTaggedObject(true, 0, new DERUTF8String(value))}));
	}

	/** A substitute-character mask (a digit per character) with no character substituted. */
	private static String zeros(String text) {
		return text.replaceAll(".", "0");
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/** Base64 of the bytes masked with the app's own CertificateLoader.decode, as its lists hold them. */
	private static String masked(byte[] der) {
		return Base64.getEncoder().encodeToString(CertificateLoader.decode(der));
	}
}
