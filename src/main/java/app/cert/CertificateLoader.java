/*
 * Turns Base64 strings held in CertificateTable.entries and CommandDefaults.DEFAULT into X.509
 * certificates. Each string is Base64-decoded, passed through the XOR stream in decode, and then
 * parsed by a BouncyCastle CertificateFactory. loadCertificate fetches a single certificate by
 * name, while loadTrustAnchors wraps every DEFAULT entry as a TrustAnchor with no name
 * constraints.
 */
package app.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import util.table.Base64Util;

public abstract class CertificateLoader {
	public static final BouncyCastleProvider provider = new BouncyCastleProvider();

	/**
	 * The key starts at the input length mod 256 and is advanced by key*109+1021 mod 256 before
	 * each byte. For 300 bytes the start is 44, so the first byte is XORed with 185. The stream
	 * depends only on length, so applying decode twice returns the input.
	 */
	public static byte[] decode(byte[] raw) {
		int key = raw.length % 256;
		byte[] decoded = new byte[raw.length];

		for (int i = 0; i < raw.length; i++) {
			key = (key * 109 + 1021) % 256;
			decoded[i] = (byte) ((raw[i] ^ key));
		}

		return decoded;
	}

	public static X509Certificate loadCertificate(String name) throws CertificateException {
		HashMap<String, String> certs = CertificateTable.entries;
		// An unknown name yields null rather than an exception.
		if (!certs.containsKey(name)) {
			return null;
		}

		byte[] raw = Base64Util.decode(certs.get(name));
		byte[] decoded = decode(raw);
		ByteArrayInputStream is = new ByteArrayInputStream(decoded);
		CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
		return (X509Certificate) cf.generateCertificate(is);
	}

	public static HashSet loadTrustAnchors() {
		try {
			CertificateFactory cf;
			try {
				// The provider is looked up by the name "BC" here, unlike loadCertificate, which
				// passes the provider instance. If that name does not resolve, the
				// NoSuchProviderException is wrapped like any other failure.
				cf = CertificateFactory.getInstance("X.509", "BC");
			}
			catch (NoSuchProviderException | CertificateException e) {
				throw new IOException(e);
			}

			HashSet ta = new HashSet();
			for (String raw: CommandDefaults.DEFAULT) {
				byte[] decoded = decode(Base64Util.decode(raw));
				ByteArrayInputStream is = new ByteArrayInputStream(decoded);

				try {
					X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
					ta.add(new TrustAnchor(cert, null));
				}
				catch (CertificateException e) {
					throw new IOException(e);
				}
			}

			return ta;
		}
		catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
