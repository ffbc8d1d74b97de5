package app.widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

import widget.ThemeColors;

/**
 * Drawable fixes for platform faults, and the tint mode attribute's values.
 */
public final class DrawableUtil {
    private DrawableUtil() {
    }

    /**
     * On API 21 a vector drawable, and on API 29 and 30 a ColorStateListDrawable, picks up its
     * tint only after its state changes, so the state is changed and set back.
     */
    public static void fixDrawable(Drawable drawable) {
        String className = drawable.getClass().getName();
        int sdk = Build.VERSION.SDK_INT;
        if ((sdk == 21 && "android.graphics.drawable.VectorDrawable".equals(className))
                || (sdk >= 29 && sdk < 31 && "android.graphics.drawable.ColorStateListDrawable".equals(className))) {
            int[] state = drawable.getState();
            if (state == null || state.length == 0) {
                drawable.setState(ThemeColors.CHECKED_STATES);
            } else {
                drawable.setState(ThemeColors.EMPTY_STATES);
            }
            drawable.setState(state);
        }
    }

    /**
     * The values of android:tintMode; any other value gives defaultMode.
     */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultMode;
        }
    }
}
