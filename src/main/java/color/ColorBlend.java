/*
 * Blends two ARGB colours with integer source-over arithmetic. composite works out the combined
 * alpha first, then component weights each channel by both alphas and divides by that alpha.
 */
package color;

import android.graphics.Color;

/**
 * Colour arithmetic for the tint lists.
 */
public final class ColorBlend {
    private ColorBlend() {
    }

    /**
     * The colour seen when foreground is drawn over background (source-over).
     */
    public static int composite(int foreground, int background) {
        int fgAlpha = Color.alpha(foreground);
        int bgAlpha = Color.alpha(background);
        // An opaque background always gives 255: with bgAlpha 255 the product is 0, so alpha is
        // 255 - 0 whatever the foreground's alpha.
        int alpha = 0xFF - (((0xFF - bgAlpha) * (0xFF - fgAlpha)) / 0xFF);
        int red = component(Color.red(foreground), fgAlpha, Color.red(background), bgAlpha, alpha);
        int green = component(Color.green(foreground), fgAlpha, Color.green(background), bgAlpha, alpha);
        int blue = component(Color.blue(foreground), fgAlpha, Color.blue(background), bgAlpha, alpha);
        return Color.argb(alpha, red, green, blue);
    }

    private static int component(int fg, int fgAlpha, int bg, int bgAlpha, int alpha) {
        // Two fully transparent colours give alpha 0, and returning 0 here avoids dividing by
        // zero.
        if (alpha == 0) {
            return 0;
        }
        // Integer division truncates, so a channel can come out one step low.
        return ((0xFF * fg * fgAlpha) + (bg * bgAlpha * (0xFF - fgAlpha))) / (alpha * 0xFF);
    }
}
