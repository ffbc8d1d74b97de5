/*
 * Wraps a byte array without copying it and prints it as hex through CardKeys.toHex, with an empty
 * separator.
 */
package driverlicense;

import app.card.CardKeys;

/**
 * A licence field kept as the card's bytes; it prints as hex, so a BCD date shows its digits.
 */
public final class RawBytes {
	public final byte[] value;

	public RawBytes(final byte[] value) {
		this.value = value;
	}

	@Override public String toString() {
		return CardKeys.toHex("", value);
	}
}
