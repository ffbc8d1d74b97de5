/*
 * Stand-in for a physical IC card: part of the card that answers the app's APDUs in tests and
 * in the start command, since no card or NFC reader exists here.
 */
package standin.card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A card file as a person writes it: one "key = value" a line, lines starting with # ignored. A
 * key given on several lines keeps every value in order.
 */
final class CardText {
	private final Map<String, List<String>> values = new LinkedHashMap<>();

	CardText(String text) {
		for (String line : text.split("\r?\n")) {
			String l = line.trim();
			if (l.isEmpty() || l.startsWith("#")) {
				continue;
			}
			int eq = l.indexOf('=');
			if (eq < 0) {
				throw new IllegalArgumentException("not a key = value line: " + line);
			}
			values.computeIfAbsent(l.substring(0, eq).trim(), k -> new ArrayList<>()).add(l.substring(eq + 1).trim());
		}
	}

	/** The value of a key the card cannot be made without. */
	String get(String key) {
		List<String> v = values.get(key);
		if (v == null) {
			throw new IllegalArgumentException("the card file lacks " + key);
		}
		return v.get(v.size() - 1);
	}

	String get(String key, String fallback) {
		List<String> v = values.get(key);
		return v == null ? fallback : v.get(v.size() - 1);
	}

	int number(String key, int fallback) {
		return Integer.parseInt(get(key, Integer.toString(fallback)));
	}

	List<String> all(String key) {
		List<String> v = values.get(key);
		return v == null ? Collections.emptyList() : v;
	}
}
