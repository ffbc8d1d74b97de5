// Stand-in for androidx.savedstate.SavedStateRegistry$1 (savedstate, served only as an AAR): the
// lifecycle observer that SavedStateRegistryController.performRestore adds for the registry
// (SavedStateRegistry kind 0).
package androidx.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Records whether the registry's owner may save state now: from its start until its stop.
 */
public final class SavedStateRegistry$1 implements LifecycleEventObserver {
    public final SavedStateRegistry registry;
    public boolean allowingSavingState;

    public SavedStateRegistry$1(SavedStateRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            // Kept on this observer; the library sets this flag on the registry itself.
            allowingSavingState = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            allowingSavingState = false;
        }
    }
}
