/*
 * Holds a mutable list whose toString writes each item through JsonMap.appendValue with commas
 * between, so items follow the same value rules as object members; an empty list gives [].
 */
package app.json;

import java.util.ArrayList;

/**
 * A JSON array of items in the order added; toString gives its JSON text.
 */
public final class JsonList {
    public final ArrayList<Object> items = new ArrayList<>();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JsonMap.appendValue(sb, items.get(i));
        }
        return sb.append(']').toString();
    }
}
