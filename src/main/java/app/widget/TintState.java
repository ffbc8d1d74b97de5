package app.widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * A view's own tint: a list and a mode, each with a flag saying whether it was set.
 */
public final class TintState {
    public ColorStateList tintList;
    public boolean hasTintList;
    public PorterDuff.Mode tintMode;
    public boolean hasTintMode;
}
