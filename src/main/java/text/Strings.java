/*
 * Joins a message and a number with no separator, so the message must carry its own trailing ": ".
 */
package text;

/**
 * Message text helpers.
 */
public final class Strings {
	private Strings() {
	}

	/** The message followed by the number, e.g. "unexpected length of length: 3". */
	public static String format(int value, String message) {
		return message + value;
	}
}
