/*
 * Holds one reflective handle to View's mAccessibilityDelegate field, resolved by the static
 * initialiser so the lookup runs once per class load.
 */
package compat;

import android.view.View;

import java.lang.reflect.Field;

/**
 * A View field the platform does not expose, looked up once when the class loads; null where the
 * platform refuses the lookup.
 */
public final class ViewReflection {
    /** View's accessibility delegate field. */
    public static final Field cachedField = lookup();

    private ViewReflection() {
    }

    private static Field lookup() {
        try {
            Field field = View.class.getDeclaredField("mAccessibilityDelegate");
            field.setAccessible(true);
            return field;
        } catch (Throwable e) {
            return null;
        }
    }
}
