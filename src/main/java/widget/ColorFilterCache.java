/*
 * Shares PorterDuffColorFilter objects between tinted drawables through a six-entry LRU cache
 * keyed by colour and mode. TintManager and DrawableManager both fetch filters from it.
 */
package widget;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.LruCache;

/**
 * The last few tint filters by colour and mode, so drawables tinted alike share one filter.
 * Callers hold the TintManager class lock around getFilter.
 */
public final class ColorFilterCache {
    public static final LruCache<Integer, PorterDuffColorFilter> filters = new LruCache<>(6);

    private ColorFilterCache() {
    }

    public static PorterDuffColorFilter getFilter(int color, PorterDuff.Mode mode) {
        // Mixes the colour and the mode's hash the way a two-field hashCode does.
        int key = (31 + color) * 31 + mode.hashCode();
        PorterDuffColorFilter filter = filters.get(key);
        if (filter == null) {
            filter = new PorterDuffColorFilter(color, mode);
            // Past six entries, the least recently used filter is dropped.
            filters.put(key, filter);
        }
        return filter;
    }
}
