/*
 * Pairs a record tag with its raw bytes. toString prints the tag as two hex digits, then the bytes
 * as hex.
 */
package driverlicense;

/**
 * One licence entry of tags 0x22 to 0x33, kept raw with its tag.
 */
public final class DriverLicenseRecord {
	public final int tag;
	public final RawBytes value;

	public DriverLicenseRecord(final int tag, final RawBytes value) {
		this.tag = tag;
		this.value = value;
	}

	@Override public String toString() {
		return String.format("%02x: %s", tag, value);
	}
}
