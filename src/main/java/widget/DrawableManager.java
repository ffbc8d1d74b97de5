/*
 * Keeps one process-wide DrawableManager, whose TintManager loads and tints drawables by resource
 * id. tintDrawable separately applies a view's TintState to a drawable as a colour filter. Filters
 * come from ColorFilterCache under the TintManager.class lock, which TintManager takes too.
 */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.cert.CertificateProfile;
import app.widget.TintState;

/**
 * The one shared loader of tinted drawables; its resourceManager tints with the tables of a kind 2
 * CertificateProfile.
 */
public final class DrawableManager {
    private static DrawableManager instance;

    public final TintManager resourceManager = new TintManager(new CertificateProfile(2));

    /**
     * Created on the first call. The method is synchronized so that concurrent first calls get the
     * same instance.
     */
    public static synchronized DrawableManager get() {
        if (instance == null) {
            instance = new DrawableManager();
        }
        return instance;
    }

    /**
     * A drawable that no tint table names comes back untinted.
     */
    public synchronized Drawable getDrawable(Context context, int resId) {
        // failIfNotKnown is false, so a drawable that no table names comes back exactly as loaded.
        return resourceManager.getDrawable(context, resId, false);
    }

    /**
     * Applies a view's own tint as a colour filter for the given drawable state; a TintState with
     * neither a list nor a mode clears the filter.
     */
    public static void tintDrawable(Drawable drawable, TintState tint, int[] state) {
        // The drawable is tinted only if mutate returns the same object. Otherwise it is left
        // untouched and the case is logged.
        if (DrawableSupport.canMutate(drawable) && drawable.mutate() != drawable) {
            Log.d("DrawableManager", "Mutated drawable is not the same instance as the input.");
            return;
        }
        if (tint.hasTintList || tint.hasTintMode) {
            ColorStateList list = tint.hasTintList ? tint.tintList : null;
            // A list without its own mode uses SRC_IN.
            PorterDuff.Mode mode = tint.hasTintMode ? tint.tintMode : TintManager.DEFAULT_MODE;
            PorterDuffColorFilter filter = null;
            // A mode with no list leaves the filter null, and setColorFilter(null) then removes
            // any filter.
            if (list != null && mode != null) {
                // The colour for the given state set, or transparent if no item matches.
                int color = list.getColorForState(state, Color.TRANSPARENT);
                synchronized (TintManager.class) {
                    filter = ColorFilterCache.getFilter(color, mode);
                }
            }
            drawable.setColorFilter(filter);
        } else {
            drawable.clearColorFilter();
        }
    }
}
