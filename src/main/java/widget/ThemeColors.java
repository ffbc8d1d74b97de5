/*
 * Reads colours and colour lists from the current theme, one attribute at a time. getDisabledColor
 * derives a disabled colour either from a stateful list or by scaling alpha by the theme's
 * disabledAlpha. The state arrays are single-state specs for getColorForState; the negative id in
 * DISABLED_STATES means not enabled.
 */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import app.ui.TaggedHolder;

/**
 * Colours of theme attributes, and the state sets the tint lists are built from. An attribute the
 * theme does not define gives the lookup's default: colour 0, or a null list.
 */
public final class ThemeColors {
    public static final int[] DISABLED_STATES = {-android.R.attr.state_enabled};
    public static final int[] FOCUSED_STATES = {android.R.attr.state_focused};
    public static final int[] PRESSED_STATES = {android.R.attr.state_pressed};
    public static final int[] CHECKED_STATES = {android.R.attr.state_checked};
    public static final int[] EMPTY_STATES = new int[0];

    private ThemeColors() {
    }

    public static int getColor(Context context, int attr) {
        // With no attribute set, the value comes only from the theme. The array is recycled even
        // if getColor throws.
        TypedArray array = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /**
     * A list reference is resolved through AppCompatResources, as TaggedHolder kind 6 does.
     */
    public static ColorStateList getColorStateList(Context context, int attr) {
        // Null attributes, with default style and resource 0, so only the theme is read. The
        // holder is released through recycle2 even on failure.
        TaggedHolder attributes = TaggedHolder.obtain(context, null, new int[]{attr}, 0, 0);
        try {
            return attributes.getColorStateList(0);
        } finally {
            attributes.recycle2();
        }
    }

    /**
     * A stateful list gives its own disabled colour; a plain colour gets the theme's
     * android:disabledAlpha applied to its alpha.
     */
    public static int getDisabledColor(Context context, int attr) {
        ColorStateList list = getColorStateList(context, attr);
        // A null or non-stateful list falls through to the alpha path.
        if (list != null && list.isStateful()) {
            // Falls back to the default colour when the list has no item for the disabled state.
            return list.getColorForState(DISABLED_STATES, list.getDefaultColor());
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        float disabledAlpha = value.getFloat();
        int color = getColor(context, attr);
        // For example, 0xFF336699 with disabledAlpha 0.5 gives 255*0.5, rounded to 128, so the
        // colour becomes 0x80336699.
        int alpha = Math.round(Color.alpha(color) * disabledAlpha);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
