/*
 * Checks that `TaggedHolder`'s no-argument constructor works only below API 29 and, there, looks
 * up three methods by reflection. `SDK_INT` is forced to P for the legacy case and restored in
 * `finally`, so later tests see the real value.
 */
package app.ui;

import static org.junit.Assert.*;

import android.os.Build;

import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TaggedHolderTest {
    @Test
    public void kindFiveReflectsOnlyBeforeApi29() {
        // At the runner's SDK level the constructor throws `UnsupportedClassVersionError` instead
        // of reflecting.
        assertThrows(UnsupportedClassVersionError.class, TaggedHolder::new);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            TaggedHolder legacy = new TaggedHolder();
            assertEquals("doBeforeTextChanged", ((Method) legacy.target).getName());
            assertEquals("doAfterTextChanged", ((Method) legacy.payload).getName());
            assertEquals("ensureImeVisible", ((Method) legacy.extra).getName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
