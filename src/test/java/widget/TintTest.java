/*
 * Checks the tinting helpers under Robolectric: which drawables the drawable manager and
 * AppCompatResources tint and how, the colour state lists that are built or cached, and how
 * TaggedHolder resolves attribute values and tints an ImageView. Resource ids are written as plain
 * numbers, so they must match the app's generated resources.
 */
package widget;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;
import app.cert.CertificateProfile;
import app.ui.TaggedHolder;
import app.widget.TintState;
import appcompat.AppCompatResources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TintTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void drawableManagerTintsTheDrawablesItsTablesName() {
        // a tint list for 2131165204; the shared constant state stays untinted
        assertTrue(DrawableManager.get().getDrawable(context, 2131165204).isStateful());
        assertFalse(context.getDrawable(2131165204).isStateful());
        // table name: the control colour; gender: the window background multiplied in
        assertEquals(new PorterDuffColorFilter(0, Mode.SRC_IN), AppCompatResources.getDrawable(context, 2131165267).getColorFilter());
        assertEquals(Mode.MULTIPLY, ((PorterDuffColorFilter) AppCompatResources.getDrawable(context, 2131165239).getColorFilter()).getMode());
        // A framework drawable that the tables do not name gets no filter.
        assertNull(DrawableManager.get().getDrawable(context, android.R.drawable.ic_menu_add).getColorFilter());

        CertificateProfile tints = new CertificateProfile(2);
        assertEquals(context.getColorStateList(0x7f050013), tints.getIconTint(context, 2131165194));
        assertNull(tints.getIconTint(context, 2131165267));
        ColorStateList built = CertificateProfile.buildColorStateList(context, 0xFF112233);
        assertEquals(0xFF112233, built.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, 0));
        // An empty state set gives 0 instead of the fallback 1, so some entry of the built list
        // matches when no state is set, and its colour is 0.
        assertEquals(0, built.getColorForState(new int[0], 1));
        Drawable plain = context.getDrawable(2131165184);
        CertificateProfile.tintDrawable(plain, 0xFF00FF00);
        // tintDrawable changes the drawable passed in; SRC_IN keeps the drawable's alpha shape and
        // replaces its colour with the given one.
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, Mode.SRC_IN), plain.getColorFilter());
    }

    @Test
    public void colorStateListsAreCachedPerConfigurationBeforeApi23() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK 22 so the pre-23 path of AppCompatResources is taken; the finally block
        // restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            ColorStateList first = AppCompatResources.getColorStateList(context, 0x7f050013);
            assertEquals(0xFF1565C0, first.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
            // With the configuration unchanged, a second call returns the cached instance itself.
            assertSame(first, AppCompatResources.getColorStateList(context, 0x7f050013));
            Configuration changed = new Configuration(context.getResources().getConfiguration());
            changed.fontScale = 2f;
            // Changing only fontScale already changes the configuration, so the cache misses and a
            // new list is made.
            context.getResources().updateConfiguration(changed, null);
            assertNotSame(first, AppCompatResources.getColorStateList(context, 0x7f050013));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void kindSixResolvesReferencesAndFallsBackToLiterals() {
        TaggedHolder holder = TaggedHolder.obtain(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "@android:drawable/ic_menu_add")
                .addAttribute(android.R.attr.textColor, "#FF00FF00")
                .addAttribute(android.R.attr.src, "@drawable/icon_0014")
                .addAttribute(android.R.attr.tint, "@color/tint_13").build(),
                new int[] {android.R.attr.background, android.R.attr.textColor, android.R.attr.src, android.R.attr.tint}, 0, 0);
        // Index 3 holds a colour reference, which resolves to the same list the context gives for
        // that id.
        assertEquals(context.getColorStateList(0x7f050013), holder.getColorStateList(3));
        // Index 1 is a literal colour rather than a reference, yet it still comes back as a colour
        // state list with that colour as its default.
        assertEquals(0xFF00FF00, holder.getColorStateList(1).getDefaultColor());
        assertTrue(holder.getDrawable(2).isStateful());
        assertTrue(holder.getCachedDrawable(2).isStateful());
        // Only the app drawable at index 2 is cached; the framework drawable at index 0 and the
        // literal colour at index 1 are not.
        assertNull(holder.getCachedDrawable(0));
        assertNull(holder.getCachedDrawable(1));
        holder.recycle2();
        // After recycle2 the holder's values can no longer be read, and access throws.
        assertThrows(RuntimeException.class, () -> holder.getColorStateList(3));
    }

    @Test
    public void kindFourTintsTheImageViewsDrawable() {
        ImageView view = new ImageView(context);
        Drawable image = context.getDrawable(2131165184);
        view.setImageDrawable(image);
        TaggedHolder holder = new TaggedHolder(view);
        // With no attributes and no tint set, the view keeps the very drawable it had.
        holder.applyImageAttributes(null, 0);
        assertSame(image, view.getDrawable());
        TintState tint = new TintState();
        tint.tintList = context.getColorStateList(0x7f050013);
        tint.hasTintList = true;
        holder.payload = tint;
        holder.applyImageTint();
        // The filter colour 0xFF424242 is not the enabled and checked colour 0xFF1565C0 of the
        // same list, so the tint follows another state of the drawable.
        assertEquals(new PorterDuffColorFilter(0xFF424242, Mode.SRC_IN), image.getColorFilter());
    }
}
