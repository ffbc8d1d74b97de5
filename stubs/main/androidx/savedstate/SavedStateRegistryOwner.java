// Stand-in for androidx.savedstate.SavedStateRegistryOwner (savedstate, served only as an AAR):
// the owner whose lifecycle SavedStateRegistryController checks and observes.
package androidx.savedstate;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * A lifecycle owner whose lifecycle is a LifecycleRegistry, as
 * SavedStateRegistryController.performRestore reads it.
 */
public interface SavedStateRegistryOwner extends LifecycleOwner {
    /**
     * Returns LifecycleRegistry, and lacks the library's getSavedStateRegistry().
     */
    @Override
    LifecycleRegistry getLifecycle();
}
