// Stand-in for androidx.savedstate.SavedStateRegistry$1 (savedstate, served only as an AAR): the
// lifecycle observer that c_2.performRestore adds for the registry (b_2 kind 0).
package androidx.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Records whether the registry's owner may save state now: from its start until its stop.
 */
public final class SavedStateRegistry$1 implements LifecycleEventObserver {
    public final b_2 registry;
    public boolean allowingSavingState;

    public SavedStateRegistry$1(b_2 registry) {
        this.registry = registry;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            allowingSavingState = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            allowingSavingState = false;
        }
    }
}
