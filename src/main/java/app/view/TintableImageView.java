package app.view;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * An image view that keeps its image tint itself, for platforms without ImageView's own tint.
 */
public interface TintableImageView {
    ColorStateList getSupportImageTintList();

    PorterDuff.Mode getSupportImageTintMode();

    void setSupportImageTintList(ColorStateList tint);

    void setSupportImageTintMode(PorterDuff.Mode mode);
}
