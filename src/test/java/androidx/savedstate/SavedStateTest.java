/*
 * Checks that state placed in an activity's saved-state registry survives re-creation. The test
 * builds and sets up the main screen, puts a bundle straight into the registry's data field,
 * re-creates the activity and reads the string back from the new instance's registry.
 */
package androidx.savedstate;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import jp.co.osstech.jeidreader.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A re-created activity gets back what its saved-state registry held.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    @Test
    public void recreatedActivityRestoresRegistry() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle kept = new Bundle();
        kept.putString("key", "value");
        // The bundle is assigned directly rather than registered through a provider, so only the
        // registry's own save and restore path carries it across.
        controller.get().savedStateController.registry.data = kept;
        // `recreate()` destroys this instance, so the assertion must go through `controller.get()`
        // again to reach the new one.
        controller.recreate();
        assertEquals("value", ((Bundle) controller.get().savedStateController.registry.data).getString("key"));
    }
}
