// Stand-in for androidx.savedstate.Recreator (savedstate, served only as an AAR): the observer
// SavedStateRegistryController.performRestore adds to the owner's lifecycle before the owner is
// created.
package androidx.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Waits for the owner's ON_CREATE, which must be the first event it sees, and then leaves the
 * lifecycle. The registry here (SavedStateRegistry kind 0) has no components registered for
 * re-creation, so there is nothing to re-create at that point.
 */
public final class Recreator implements LifecycleEventObserver {
    public final SavedStateRegistryOwner owner;

    public Recreator(SavedStateRegistryOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event != Lifecycle.Event.ON_CREATE) {
            throw new AssertionError("Next event must be ON_CREATE");
        }
        // Stops here; the library then re-creates each component class listed in the restored
        // state.
        source.getLifecycle().removeObserver(this);
    }
}
