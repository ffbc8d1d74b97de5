/*
 * Draws a filled rectangle from the left edge whose width follows the drawable's level, in a
 * single anti-aliased paint colour, and setEnabled gates all drawing. A level change, alpha or
 * colour filter invalidates the drawable so it redraws; setEnabled does not.
 */
package graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A bar filling the part of its width that its level (0 to 10000) gives. It draws nothing until
 * enabled.
 */
public final class ProgressDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean enabled;

    public ProgressDrawable(int color) {
        paint.setColor(color);
    }

    /**
     * Takes effect at the next draw; callers invalidate afterwards.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!enabled) {
            return;
        }
        Rect bounds = getBounds();
        // Example: bounds 200 wide starting at 0, at level 2500, give right = 0 + 200 * 0.25 = 50.
        // Level 10000 fills the whole width.
        float right = bounds.left + bounds.width() * (getLevel() / 10000f);
        canvas.drawRect(bounds.left, bounds.top, right, bounds.bottom, paint);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true tells Drawable that the appearance changed.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, because part of the bounds can be left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
