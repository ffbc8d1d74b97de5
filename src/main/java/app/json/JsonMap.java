/*
 * Builds JSON text from a LinkedHashMap of members. toString writes each key as an escaped string
 * and each value through appendValue. appendValue recurses into a nested JsonMap or JsonList by
 * calling its toString. A key put twice keeps its first position but takes its last value.
 */
package app.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object whose members keep the order they were put in; toString gives its JSON text.
 */
public final class JsonMap {
    private final LinkedHashMap<String, Object> members = new LinkedHashMap<>();

    public void put(String key, Object value) {
        members.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> member : members.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            // Keys go through the same escaping as string values, so a key holding a quote comes
            // out as \".
            appendString(sb, member.getKey());
            sb.append(':');
            appendValue(sb, member.getValue());
        }
        return sb.append('}').toString();
    }

    /**
     * Nested maps and lists as their JSON text, null, numbers and booleans as JSON literals, and
     * anything else as a JSON string of its toString.
     */
    static void appendValue(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof JsonMap || value instanceof JsonList
                || value instanceof Number || value instanceof Boolean) {
            // Nested containers print their own JSON text here, which is how nesting recurses.
            sb.append(value.toString());
        } else {
            // e.g. a Character x or an enum constant becomes a quoted JSON string of its toString.
            appendString(sb, value.toString());
        }
    }

    static void appendString(StringBuilder sb, String text) {
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
