/*
 * Stand-in for a physical IC card: the passport's chip (ICAO 9303), built from a card file; it
 * answers the app's APDUs in tests and in the start command.
 */
package standin.card;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import talvadex.data.PassportConstants;

/**
 * The passport's application A0000002471001: COM, DG1 (the MRZ), DG2 (a face), DG14, DG15 and
 * the SOD signed by a document signer under a CSCA the card makes; with fingerprints = yes also
 * DG3, which only Extended Access Control opens (6982 here). Files open only under the secure
 * messaging that BAC sets up; active authentication answers INTERNAL AUTHENTICATE with RSA
 * (ISO/IEC 9796-2 scheme 1) or ECDSA.
 */
final class PassportCard extends StandInCard {
	private final byte[] bacEnc;
	private final byte[] bacMac;
	private final PrivateKey aaKey;
	private final String aaHash;

	/** The session keys and the send sequence counter while secure messaging runs. */
	private byte[] ksEnc;
	private byte[] ksMac;
	private long ssc;
	/** True while a command that came under secure messaging is carried out. */
	private boolean secured;

	PassportCard(CardText t) throws GeneralSecurityException, IOException {
		String number = t.get("document_number");
		String birth = t.get("birth");
		String expiry = t.get("expiry");
		String numberField = fill(number, 9);
		String personal = fill(t.get("personal_number", ""), 14);
		String line1 = fill("P<" + t.get("issuing_state") + (t.get("surname") + "<<" + t.get("given_names")).replace(' ', '<'), 44);
		String line2 = numberField + check(numberField) + t.get("nationality") + birth + check(birth) + t.get("sex")
				+ expiry + check(expiry) + personal + check(personal);
		line2 += check(numberField + check(numberField) + birth + check(birth) + expiry + check(expiry) + personal + check(personal));
		if (line1.length() != 44 || line2.length() != 44) {
			throw new IllegalArgumentException("the MRZ fields do not make two lines of 44: " + line1 + " / " + line2);
		}
		byte[] seed = Arrays.copyOf(CardCrypto.digest("SHA-1", (numberField + check(numberField) + birth + check(birth)
				+ expiry + check(expiry)).getBytes(StandardCharsets.US_ASCII)), 16);
		bacEnc = CardCrypto.deriveKey(seed, 1);
		bacMac = CardCrypto.deriveKey(seed, 2);

		aaHash = t.get("active_auth_hash", "SHA-256");
		KeyPair aa = "ec".equals(t.get("active_auth", "rsa")) ? CardCrypto.ec(curveFor(aaHash)) : CardCrypto.rsa(1024);
		aaKey = aa.getPrivate();

		List<byte[]> groups = new ArrayList<>();
		List<Integer> numbers = new ArrayList<>();
		byte[] dg1 = Tlv.of(0x61, Tlv.of(0x5F1F, (line1 + line2).getBytes(StandardCharsets.US_ASCII)));
		byte[] face = portrait(120, 160);
		byte[] faceRecord = ByteBuffer.allocate(46 + face.length)
				.put(new byte[] {'F', 'A', 'C', 0, '0', '1', '0', 0}).putInt(46 + face.length).putShort((short) 1)
				.putInt(32 + face.length).putShort((short) 0).put(sexCode(t.get("sex"))).put((byte) 0).put((byte) 0)
				.put(new byte[3]).putShort((short) 0).put(new byte[3]).put(new byte[3])
				.put((byte) 1).put((byte) 0).putShort((short) 120).putShort((short) 160).put((byte) 0).put((byte) 2)
				.putShort((short) 0).putShort((short) 0).put(face).array();
		byte[] dg2 = Tlv.of(0x75, Tlv.of(0x7F61, Tlv.of(0x02, new byte[] {1}), Tlv.of(0x7F60,
				Tlv.of(0xA1, Tlv.of(0x80, new byte[] {1, 1}), Tlv.of(0x81, new byte[] {2}), Tlv.of(0x87, new byte[] {1, 1}), Tlv.of(0x88, new byte[] {0, 8})),
				Tlv.of(0x5F2E, faceRecord))));
		byte[] dg14 = Tlv.of(0x6E, new DERSet(new DERSequence(new ASN1Encodable[] {
				new ASN1ObjectIdentifier("2.23.136.1.1.5"), new ASN1Integer(1), new ASN1ObjectIdentifier(signatureOid(aaHash))})).getEncoded());
		byte[] dg15 = Tlv.of(0x6F, aa.getPublic().getEncoded());
		add(groups, numbers, 1, dg1);
		add(groups, numbers, 2, dg2);
		if ("yes".equals(t.get("fingerprints", "no"))) {
			add(groups, numbers, 3, Tlv.of(0x63, Tlv.of(0x7F61, Tlv.of(0x02, new byte[] {0}))));
		}
		add(groups, numbers, 14, dg14);
		add(groups, numbers, 15, dg15);

		byte[] tags = new byte[numbers.size()];
		Df passport = df("A0000002471001");
		BooleanSupplier underBac = () -> secured;
		for (int i = 0; i < numbers.size(); i++) {
			int n = numbers.get(i);
			tags[i] = groups.get(i)[0];
			// DG3 never opens here: its access condition is always false, so a READ gives 6982.
			// There is no Extended Access Control in this stub, whereas a real chip releases DG3
			// once Extended Access Control has succeeded.
			file(passport, 0x0100 | n, groups.get(i), n == 3 ? () -> false : underBac);
		}
		file(passport, 0x011E, Tlv.of(0x60, Tlv.of(0x5F01, ascii("0107")), Tlv.of(0x5F36, ascii("040000")), Tlv.of(0x5C, tags)), underBac);

		// the CSCA, the document signer, and the SOD over the data groups' hashes
		KeyPair csca = CardCrypto.rsa(2048);
		KeyPair signer = CardCrypto.rsa(2048);
		String cscaName = "O=Stand-in, CN=Stand-in CSCA " + t.get("issuing_state");
		X509Certificate cscaCertificate = CardCrypto.certificate(cscaName, csca.getPrivate(), cscaName, csca.getPublic(), true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
		X509Certificate signerCertificate = CardCrypto.certificate(cscaName, csca.getPrivate(), "O=Stand-in, CN=Stand-in Document Signer " + t.get("issuing_state"), signer.getPublic(), false, KeyUsage.digitalSignature, null);
		ASN1Encodable[] hashes = new ASN1Encodable[numbers.size()];
		for (int i = 0; i < hashes.length; i++) {
			hashes[i] = new DERSequence(new ASN1Encodable[] {new ASN1Integer(numbers.get(i)), new DEROctetString(CardCrypto.digest("SHA-256", groups.get(i)))});
		}
		byte[] lds = new DERSequence(new ASN1Encodable[] {new ASN1Integer(0),
				new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")), new DERSequence(hashes)}).getEncoded();
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(CardCrypto.BC).build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(CardCrypto.BC).build(signer.getPrivate()), signerCertificate));
			generator.addCertificate(new JcaX509CertificateHolder(signerCertificate));
			byte[] sod = generator.generate(new CMSProcessableByteArray(new ASN1ObjectIdentifier("2.23.136.1.1.1"), lds), true).getEncoded();
			file(passport, 0x011D, Tlv.of(0x77, sod), underBac);
		} catch (OperatorCreationException | CMSException e) {
			throw new GeneralSecurityException(e);
		}

		String anchor = Base64.getEncoder().encodeToString(cscaCertificate.getEncoded());
		trust(() -> PassportConstants.cscaCertificates.add(anchor), () -> PassportConstants.cscaCertificates.remove(anchor));
	}

	@Override
	void reset() {
		super.reset();
		ksEnc = null;
		ksMac = null;
	}

	/**
	 * A command under secure messaging (CLA 0C) is checked and unwrapped; any plain command ends
	 * the session first.
	 */
	@Override
	byte[] respond(Apdu c) {
		if ((c.cla & 0x0C) == 0x0C) {
			try {
				return secure(c);
			} catch (GeneralSecurityException e) {
				return status(0x6F00);
			}
		}
		ksEnc = null;
		ksMac = null;
		return super.respond(c);
	}

	/** BAC: on success the session keys come from K.IFD xor K.ICC, the counter from the challenges. */
	@Override
	byte[] externalAuthenticate(Apdu c) throws GeneralSecurityException {
		byte[] r = mutualAuthentication(c, bacEnc, bacMac);
		if (keySeed != null) {
			ksEnc = CardCrypto.deriveKey(keySeed, 1);
			ksMac = CardCrypto.deriveKey(keySeed, 2);
			ssc = ByteBuffer.wrap(Tlv.cat(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8))).getLong();
		}
		return r;
	}

	/**
	 * Active authentication over an 8-byte challenge, only under BAC. RSA: the representative
	 * 6A || M1 || H(M1 || challenge) || trailer with a random M1, raised to the private exponent.
	 * EC: the plain r || s signature over the challenge's hash.
	 */
	@Override
	byte[] internalAuthenticate(Apdu c) throws GeneralSecurityException {
		if (!secured) {
			return status(0x6982);
		}
		if (c.data.length != 8) {
			return status(0x6700);
		}
		if (aaKey instanceof RSAKey) {
			int k = (((RSAKey) aaKey).getModulus().bitLength() + 7) / 8;
			int hashLength = CardCrypto.digest(aaHash).length;
			byte[] trailer = "SHA-1".equals(aaHash) ? new byte[] {(byte) 0xBC} : new byte[] {(byte) trailerId(aaHash), (byte) 0xCC};
			byte[] m1 = CardCrypto.random(k - 1 - hashLength - trailer.length);
			byte[] representative = Tlv.cat(new byte[] {0x6A}, m1, CardCrypto.digest(aaHash, m1, c.data), trailer);
			return answer(CardCrypto.rsaPrivate(aaKey, representative, false), OK);
		}
		return answer(CardCrypto.sign(aaHash.replace("-", "") + "withPLAIN-ECDSA", aaKey, c.data), OK);
	}

	/**
	 * ICAO 9303-11 secure messaging: the counter goes up, the MAC over the counter, the padded
	 * header and DO'87'/'97' is checked (a failure ends the session with 6988), DO'87' is
	 * deciphered, the command carried out, and the answer sent as DO'87' (data), DO'99' (status)
	 * and DO'8E' (MAC), with the outer status of DO'99'.
	 */
	private byte[] secure(Apdu c) throws GeneralSecurityException {
		if (ksMac == null) {
			return status(0x6988);
		}
		ssc++;
		byte[][] do87 = {new byte[0], null};
		byte[][] do97 = {new byte[0], null};
		byte[] mac = null;
		int p = 0;
		while (p + 1 < c.data.length) {
			int tag = c.data[p] & 0xFF;
			int start = p + 2;
			int length = c.data[p + 1] & 0xFF;
			if (length == 0x81 && start < c.data.length) {
				length = c.data[start++] & 0xFF;
			} else if (length == 0x82 && start + 1 < c.data.length) {
				length = (c.data[start] & 0xFF) << 8 | (c.data[start + 1] & 0xFF);
				start += 2;
			}
			if (start + length > c.data.length) {
				break;
			}
			byte[][] object = {Arrays.copyOfRange(c.data, p, start + length), Arrays.copyOfRange(c.data, start, start + length)};
			if (tag == 0x87) {
				do87 = object;
			} else if (tag == 0x97) {
				do97 = object;
			} else if (tag == 0x8E) {
				mac = object[1];
			}
			p = start + length;
		}
		byte[] header = CardCrypto.pad(new byte[] {(byte) c.cla, (byte) c.ins, (byte) c.p1, (byte) c.p2});
		boolean macOk = mac != null && Arrays.equals(mac, CardCrypto.mac(ksMac, CardCrypto.pad(Tlv.cat(counter(), header, do87[0], do97[0]))));
		byte[] data = new byte[0];
		if (macOk && do87[1] != null) {
			byte[] v = do87[1];
			data = v.length > 1 && v[0] == 0x01 && (v.length - 1) % 8 == 0
					? CardCrypto.unpad(CardCrypto.des3(ksEnc, Arrays.copyOfRange(v, 1, v.length), false)) : null;
		}
		if (!macOk || data == null) {
			ksEnc = null;
			ksMac = null;
			return status(0x6988);
		}
		int ne = 0;
		if (do97[1] != null) {
			for (byte b : do97[1]) {
				ne = ne << 8 | (b & 0xFF);
			}
		}
		boolean anyLength = do97[1] != null && ne == 0;
		if (anyLength) {
			ne = do97[1].length == 1 ? 256 : 65536;
		}
		byte[] r;
		secured = true;
		try {
			r = super.respond(new Apdu(c.cla & ~0x0C, c.ins, c.p1, c.p2, data, ne, anyLength));
		} finally {
			secured = false;
		}
		ssc++;
		byte[] sw = Arrays.copyOfRange(r, r.length - 2, r.length);
		byte[] out = r.length == 2 ? new byte[0]
				: dataObject(0x87, Tlv.cat(new byte[] {1}, CardCrypto.des3(ksEnc, CardCrypto.pad(Arrays.copyOf(r, r.length - 2)), true)));
		byte[] do99 = dataObject(0x99, sw);
		return Tlv.cat(out, do99, dataObject(0x8E, CardCrypto.mac(ksMac, CardCrypto.pad(Tlv.cat(counter(), out, do99)))), sw);
	}

	private byte[] counter() {
		return ByteBuffer.allocate(8).putLong(ssc).array();
	}

	private static void add(List<byte[]> groups, List<Integer> numbers, int number, byte[] group) {
		groups.add(group);
		numbers.add(number);
	}

	/** An MRZ field filled with '<' to its width. */
	private static String fill(String s, int width) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < width) {
			b.append('<');
		}
		return b.toString();
	}

	/** The MRZ check digit: weights 7, 3, 1; A to Z count 10 to 35 and '<' 0. */
	private static char check(String field) {
		int[] weights = {7, 3, 1};
		int sum = 0;
		for (int i = 0; i < field.length(); i++) {
			char ch = field.charAt(i);
			int v = ch >= '0' && ch <= '9' ? ch - '0' : ch >= 'A' && ch <= 'Z' ? ch - 'A' + 10 : 0;
			sum += v * weights[i % 3];
		}
		return (char) ('0' + sum % 10);
	}

	private static byte sexCode(String sex) {
		return (byte) ("M".equals(sex) ? 1 : "F".equals(sex) ? 2 : 0);
	}

	/** A curve whose order is as long as the hash, as the app's check of the signature needs. */
	private static String curveFor(String hash) {
		switch (hash) {
			case "SHA-1":
				return "brainpoolP160r1";
			case "SHA-224":
				return "secp224r1";
			case "SHA-384":
				return "secp384r1";
			case "SHA-512":
				return "brainpoolP512r1";
			default:
				return "secp256r1";
		}
	}

	/** The plain-ECDSA signature OID (BSI TR-03111) that DG14's ActiveAuthenticationInfo names. */
	private static String signatureOid(String hash) {
		switch (hash) {
			case "SHA-1":
				return "0.4.0.127.0.7.1.1.4.1.1";
			case "SHA-224":
				return "0.4.0.127.0.7.1.1.4.1.2";
			case "SHA-384":
				return "0.4.0.127.0.7.1.1.4.1.4";
			case "SHA-512":
				return "0.4.0.127.0.7.1.1.4.1.5";
			default:
				return "0.4.0.127.0.7.1.1.4.1.3";
		}
	}

	/** The ISO/IEC 10118 hash identifier of the two-byte ISO/IEC 9796-2 trailer. */
	private static int trailerId(String hash) {
		switch (hash) {
			case "SHA-224":
				return 0x38;
			case "SHA-384":
				return 0x36;
			case "SHA-512":
				return 0x35;
			default:
				return 0x34;
		}
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
