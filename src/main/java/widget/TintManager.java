/*
 * Loads a drawable and tints it according to which tables of the CertificateProfile name its id. A
 * tint list from getIconTint comes first. Otherwise one of three int tables picks a theme colour
 * applied as a filter, and otherwise the drawable stays untinted. Every drawable returned goes
 * through DrawableUtil.fixDrawable. The TintManager.class lock guards ColorFilterCache and is
 * shared with DrawableManager.
 */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import app.cert.CertificateProfile;
import app.widget.DrawableUtil;

/**
 * Loads drawables and tints those the tables of a kind 2 CertificateProfile name: with a tint list
 * from getIconTint, or with a colour filter for the three filter tables.
 */
public final class TintManager {
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;

    public final CertificateProfile tints;

    public TintManager(CertificateProfile tints) {
        this.tints = tints;
    }

    /**
     * With failIfNotKnown, a drawable that no table names gives null.
     */
    public synchronized Drawable getDrawable(Context context, int resId, boolean failIfNotKnown) {
        // A resource that loads as null returns null before any table is consulted.
        Drawable drawable = context.getDrawable(resId);
        if (drawable == null) {
            return null;
        }
        ColorStateList tintList = tints.getIconTint(context, resId);
        if (tintList != null) {
            // Mutated first so that the tint does not reach other drawables sharing this
            // resource's constant state.
            if (DrawableSupport.canMutate(drawable)) {
                drawable = drawable.mutate();
            }
            drawable.setTintList(tintList);
        } else if (!tintWithColorFilter(context, resId, drawable) && failIfNotKnown) {
            return null;
        }
        DrawableUtil.fixDrawable(drawable);
        return drawable;
    }

    /**
     * Table name takes the normal control colour, birthDate the activated control colour, and
     * gender multiplies with the window background colour.
     */
    private boolean tintWithColorFilter(Context context, int resId, Drawable drawable) {
        // The tables are checked in this order, so an id listed in more than one takes the first
        // match.
        if (CertificateProfile.contains((int[]) tints.name, resId)) {
            CertificateProfile.tintDrawable(drawable, ThemeColors.getColor(context, 2130903121));
        } else if (CertificateProfile.contains((int[]) tints.birthDate, resId)) {
            CertificateProfile.tintDrawable(drawable, ThemeColors.getColor(context, 2130903119));
        } else if (CertificateProfile.contains((int[]) tints.gender, resId)) {
            // Unlike the other two branches, this one mutates the drawable here and sets a cached
            // MULTIPLY filter itself.
            if (DrawableSupport.canMutate(drawable)) {
                drawable = drawable.mutate();
            }
            int color = ThemeColors.getColor(context, android.R.attr.colorBackground);
            PorterDuffColorFilter filter;
            synchronized (TintManager.class) {
                // Shared through ColorFilterCache, keyed by this colour and MULTIPLY.
                filter = ColorFilterCache.getFilter(color, PorterDuff.Mode.MULTIPLY);
            }
            drawable.setColorFilter(filter);
        } else {
            // No table named the id. getDrawable turns this into null when failIfNotKnown is set.
            return false;
        }
        return true;
    }
}
