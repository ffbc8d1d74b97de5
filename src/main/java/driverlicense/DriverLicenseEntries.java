/*
 * Parses a TLV-encoded byte array into the named fields of a driver license entry set and renders
 * them as labelled text. The constructor takes each entry from TlvReader and switches on its tag.
 * Single fields are overwritten by the last matching entry, tags 0x1c–0x1f append to conditions,
 * tags 0x22–0x33 append to records, and other tags are skipped. Several values are wrapped in
 * TaggedHolder, some with the supplied scheme and some with the constant 1.
 */
package driverlicense;

import app.ui.TaggedHolder;
import app.ui.TlvEntry;

import androidx.savedstate.SavedStateRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class DriverLicenseEntries {
	/**
	 * Field initializers run before this body, so name, aliasName and address start as empty
	 * holders and both lists start empty. A tag missing from the data leaves those defaults, and
	 * leaves the other fields at null or 0.
	 */
	public DriverLicenseEntries(final byte[] data, final SavedStateRegistry scheme) throws IOException {
		this.scheme = scheme;
		TlvReader reader = new TlvReader(data);
		TlvEntry entry;
		while((entry = reader.readNext())!=null) {
			final int tag = entry.tag;
			final byte[] value = (byte[])entry.value;
			switch (tag) {
			// An empty value leaves jisYearCode unchanged (0 unless set earlier); otherwise the
			// first byte is read unsigned, so 0x29 gives 41.
			case 0x11:	if (value.length > 0) jisYearCode = value[0] & 0xff; break;
			case 0x12:	name = new TaggedHolder(value, scheme); break;
			case 0x13:	kanaName = new TaggedHolder(value, 1).toString(); break;
			case 0x14:	aliasName = new TaggedHolder(value, scheme); break;
			case 0x15:	unifiedKanaName = new TaggedHolder(value, 1).toString(); break;
			case 0x16:	birthDate = new RawBytes(value); break;
			case 0x17:	address = new TaggedHolder(value, scheme); break;
			case 0x18:	issueDate = new RawBytes(value); break;
			// new String(byte[]) decodes with the platform default charset, as for licenseNumber
			// below.
			case 0x19:	inquiryNumber = new String(value); break;
			case 0x1a:	licenseColorCode = new TaggedHolder(value, 1).toString(); break;
			case 0x1b:	expiryDate = new RawBytes(value); break;
			case 0x1c:
			case 0x1d:
			case 0x1e:
			case 0x1f:
				// Empty condition values are dropped, so conditions holds only non-empty strings
				// in data order.
				if (value.length > 0) conditions.add(new TaggedHolder(value, 1).toString());
				break;
			case 0x20:	issuingAuthority = new TaggedHolder(value, 1).toString(); break;
			case 0x21:	licenseNumber = new String(value); break;
			case 0x22:
			case 0x23:
			case 0x24:
			case 0x25:
			case 0x26:
			case 0x27:
			case 0x28:
			case 0x29:
			case 0x2a:
			case 0x2b:
			case 0x2c:
			case 0x2d:
			case 0x2e:
			case 0x2f:
			case 0x30:
			case 0x31:
			case 0x32:
			case 0x33:
				// Each record is built from its own tag and the raw value bytes, kept in data
				// order.
				records.add(new DriverLicenseRecord(tag, new RawBytes(value)));
				break;
			default: break;
			}
		}
	}

	public String issuingAuthority;
	public String licenseNumber;
	public RawBytes issueDate;
	public RawBytes expiryDate;
	public String licenseColorCode;
	public final ArrayList conditions = new ArrayList();
	public final ArrayList records = new ArrayList();
	public String inquiryNumber;

	public int jisYearCode;
	public TaggedHolder name = new TaggedHolder(new byte[0], 1);
	public String kanaName;
	public String unifiedKanaName;
	public TaggedHolder aliasName = new TaggedHolder(new byte[0], 1);
	public RawBytes birthDate;
	public TaggedHolder address = new TaggedHolder(new byte[0], 1);
	public final SavedStateRegistry scheme;

	@Override public String toString() {
		final StringBuffer buffer = new StringBuffer("DriverLicenseEntries:\n");
		// Prints the code back as two hex digits, so the 41 read from a 0x29 byte shows as 29.
		buffer.append("  JIS X 0208 制定年番号: " + String.format("%02x", jisYearCode) + "\n");
		buffer.append("  氏名: " + name + "\n");
		buffer.append("  呼び名(カナ): " + kanaName + "\n");
		buffer.append("  通称名: " + aliasName + "\n");
		buffer.append("  統一氏名(カナ): " + unifiedKanaName + "\n");
		buffer.append("  生年月日: " + birthDate + "\n");
		buffer.append("  住所: " + address + "\n");
		buffer.append("  交付年月日: " + issueDate + "\n");
		buffer.append("  照会番号: " + inquiryNumber + "\n");
		buffer.append("  免許証の色区分: " + licenseColorCode + "\n");
		buffer.append("  有効期間の末日: " + expiryDate + "\n");
		for (Iterator iter = conditions.iterator(); iter.hasNext();) {
			buffer.append("  免許の条件: " + (String)iter.next() + "\n");
		}
		buffer.append("  公安委員会名: " + issuingAuthority + "\n");
		buffer.append("  免許証の番号: " + licenseNumber + "\n");
		for (Iterator iter = records.iterator(); iter.hasNext();) {
			buffer.append("  " + ((DriverLicenseRecord)iter.next()).toString() + "\n");
		}
		return buffer.toString();
	}
}
