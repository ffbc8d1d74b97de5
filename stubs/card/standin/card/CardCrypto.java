/*
 * Stand-in for a physical IC card: part of the card that answers the app's APDUs in tests and
 * in the start command, since no card or NFC reader exists here.
 */
package standin.card;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;

/**
 * The card's cryptography: key generation, signatures, 3DES-CBC with a zero IV, the retail MAC
 * (ISO/IEC 9797-1 algorithm 3) with padding method 2, ICAO key derivation, and certificates.
 */
final class CardCrypto {
	/** Passed by instance, so the card does not depend on which provider is registered as "BC". */
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	static final SecureRandom RANDOM = new SecureRandom();

	private CardCrypto() {
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/**
	 * An RSA key with exponent 65537. The card's key records hold the modulus as an unsigned
	 * integer, which a reader refuses when its first nine bits are all set, so such a key is
	 * made again.
	 */
	static KeyPair rsa(int bits) throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
		g.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), RANDOM);
		while (true) {
			KeyPair pair = g.generateKeyPair();
			byte[] n = BigIntegers.asUnsignedByteArray(((RSAPublicKey) pair.getPublic()).getModulus());
			if (!(n[0] == (byte) 0xFF && (n[1] & 0x80) != 0)) {
				return pair;
			}
		}
	}

	static KeyPair ec(String curve) throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
		g.initialize(new ECGenParameterSpec(curve), RANDOM);
		return g.generateKeyPair();
	}

	/**
	 * The card's record of an RSA public key: the exponent as [2] and the modulus (unsigned) as
	 * [1], both implicitly tagged INTEGERs; 265 bytes for a 2048-bit key.
	 */
	static byte[] keyRecord(PublicKey key) {
		RSAPublicKey rsa = (RSAPublicKey) key;
		return Tlv.cat(Tlv.of(0x82, rsa.getPublicExponent().toByteArray()),
				Tlv.of(0x81, BigIntegers.asUnsignedByteArray(rsa.getModulus())));
	}

	static byte[] digest(String algorithm, byte[]... parts) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance(algorithm, BC);
		for (byte[] p : parts) {
			md.update(p);
		}
		return md.digest();
	}

	static byte[] sign(String algorithm, PrivateKey key, byte[]... parts) throws GeneralSecurityException {
		Signature s = Signature.getInstance(algorithm, BC);
		s.initSign(key, RANDOM);
		for (byte[] p : parts) {
			s.update(p);
		}
		return s.sign();
	}

	/** The RSA private-key operation on a block: raw, or with PKCS #1 v1.5 block type 1. */
	static byte[] rsaPrivate(PrivateKey key, byte[] block, boolean pkcs1) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(pkcs1 ? "RSA/NONE/PKCS1Padding" : "RSA/NONE/NoPadding", BC);
		c.init(Cipher.ENCRYPT_MODE, key);
		return c.doFinal(block);
	}

	/** Two-key 3DES in CBC mode with a zero IV over whole blocks. */
	static byte[] des3(byte[] key, byte[] data, boolean encrypt) {
		BlockCipher cbc = CBCBlockCipher.newInstance(new DESedeEngine());
		cbc.init(encrypt, new KeyParameter(key));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 8) {
			cbc.processBlock(data, i, out, i);
		}
		return out;
	}

	/** ISO/IEC 9797-1 MAC algorithm 3 over data already padded. */
	static byte[] mac(byte[] key, byte[] padded) {
		Mac m = new ISO9797Alg3Mac(new DESEngine());
		m.init(new KeyParameter(key));
		m.update(padded, 0, padded.length);
		byte[] out = new byte[8];
		m.doFinal(out, 0);
		return out;
	}

	/** ISO/IEC 9797-1 padding method 2: 80, then zeros to a whole block. */
	static byte[] pad(byte[] data) {
		byte[] out = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
		out[data.length] = (byte) 0x80;
		return out;
	}

	/** Strips padding method 2; null when the block holds none. */
	static byte[] unpad(byte[] data) {
		int i = data.length - 1;
		while (i >= 0 && data[i] == 0) {
			i--;
		}
		return i >= 0 && data[i] == (byte) 0x80 ? Arrays.copyOf(data, i) : null;
	}

	/**
	 * ICAO 9303-11 key derivation: the first 16 bytes of SHA-1 over the seed and a 32-bit counter
	 * (1 for encryption, 2 for MAC), with DES parity set.
	 */
	static byte[] deriveKey(byte[] seed, int counter) throws GeneralSecurityException {
		byte[] k = Arrays.copyOf(digest("SHA-1", seed, new byte[] {0, 0, 0, (byte) counter}), 16);
		for (int i = 0; i < k.length; i++) {
			int b = k[i] & 0xFE;
			k[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
		return k;
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ b[i]);
		}
		return out;
	}

	/**
	 * A certificate valid from yesterday for ten years, signed with SHA256withRSA; a CA gets basic
	 * constraints, every certificate the given key usage and, when given, subject alternative names.
	 */
	static X509Certificate certificate(String issuer, PrivateKey issuerKey, String subject, PublicKey key,
			boolean ca, int keyUsage, GeneralNames altNames) throws GeneralSecurityException {
		// Each call dates the certificate from the current time, unlike a real card's
		// certificates, whose dates are fixed when the card is issued.
		long now = System.currentTimeMillis();
		try {
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
					new BigInteger(64, RANDOM).setBit(63), new Date(now - 86_400_000L),
					new Date(now + 3_650L * 86_400_000L), new X500Name(subject), key);
			if (ca) {
				b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			}
			b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
			if (altNames != null) {
				b.addExtension(Extension.subjectAlternativeName, false, altNames);
			}
			return new JcaX509CertificateConverter().setProvider(BC)
					.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(issuerKey)));
		} catch (OperatorCreationException | java.io.IOException e) {
			throw new GeneralSecurityException(e);
		}
	}
}
