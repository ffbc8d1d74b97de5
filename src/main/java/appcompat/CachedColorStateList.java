package appcompat;

import android.content.res.ColorStateList;
import android.content.res.Configuration;

/**
 * A color state list and a copy of the configuration it was inflated under (Resources updates its
 * own configuration in place).
 */
public final class CachedColorStateList {
    public final ColorStateList colorStateList;
    public final Configuration configuration;

    public CachedColorStateList(ColorStateList colorStateList, Configuration configuration) {
        this.colorStateList = colorStateList;
        this.configuration = new Configuration(configuration);
    }
}
