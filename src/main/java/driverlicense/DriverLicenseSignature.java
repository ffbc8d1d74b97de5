/*
 * Reads a TLV-encoded signature block through TlvReader. It keeps tags 0xb1, 0xb2 and 0xb6 as raw
 * bytes and decodes 0xb4 and 0xb5 as strings. toString renders them as labelled hex and text.
 */
package driverlicense;

import app.ui.TlvEntry;
import app.card.CardKeys;

import java.io.IOException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class DriverLicenseSignature {
	public byte[] signature;
	public byte[] serialNumber;
	public String issuerName;
	public String subjectName;
	public byte[] subjectKeyIdentifier;
	
	static {
		// the provider is only instantiated, not registered
		new BouncyCastleProvider();
	}

	/**
	 * Other tags are ignored and a repeated tag overwrites the earlier value, so any field whose
	 * tag is absent stays null.
	 */
	public DriverLicenseSignature(final byte[] data) throws IOException {
		final TlvReader reader = new TlvReader(data);
		TlvEntry entry;
		while ((entry = reader.readNext()) != null) {
			final int tag = entry.tag;
			final byte[] value = (byte[])entry.value;
			switch(tag) {
			case 0xb1:	this.signature = value; break;
			case 0xb2:	this.serialNumber = value; break;
			// new String(byte[]) decodes with the platform default charset, as for subjectName.
			case 0xb4:	this.issuerName = new String(value); break;
			case 0xb5:	this.subjectName = new String(value); break;
			case 0xb6:	this.subjectKeyIdentifier = value; break;
			default: break;
			}
		}
	}

	@Override public String toString() {
		final StringBuffer buffer = new StringBuffer("DriverLicenseSignature:\n");
		buffer.append("  電子署名: " + CardKeys.toHex("", signature) + "\n");
		buffer.append("  シリアル: " + CardKeys.toHex("", serialNumber) + "\n");
		buffer.append("  発行者名: " + issuerName + "\n");
		buffer.append("  主体者名: " + subjectName + "\n");
		buffer.append("  主体者鍵識別子: " + CardKeys.toHex("", subjectKeyIdentifier) + "\n");
		return buffer.toString();
	}

	public String getIssuerName() {
		return issuerName;
	}

	public String getSubjectName() {
		return subjectName;
	}
}
