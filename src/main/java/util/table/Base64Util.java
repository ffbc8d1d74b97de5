/*
 * Wraps the basic Base64 codec of the Java library. decode throws IllegalArgumentException for
 * characters outside the alphabet, and encode adds no line breaks.
 */
package util.table;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648) text to bytes and back.
 */
public final class Base64Util {
	private Base64Util() {
	}

	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}

	public static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
