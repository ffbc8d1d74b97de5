// Stand-in for androidx.activity.ComponentActivity (activity, served only as an AAR): the base of
// the app's activities, on android.app.Activity.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

/**
 * Owns a lifecycle that follows the activity's callbacks and the saved-state controller, which
 * restores in onCreate and saves in onSaveInstanceState.
 */
public class ComponentActivity extends Activity implements SavedStateRegistryOwner {
    /** Set while a fragment of this activity starts another activity. */
    public boolean startedActivityFromFragment;
    public final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    public final androidx.savedstate.SavedStateRegistryController savedStateController = new androidx.savedstate.SavedStateRegistryController(this);

    /**
     * The back press as the framework handles it (the activity finishes), past any override of
     * onBackPressed in the screens.
     */
    public static void superOnBackPressed(ComponentActivity activity) {
        activity.frameworkBackPressed();
    }

    private void frameworkBackPressed() {
        super.onBackPressed();
    }

    @Override
    public LifecycleRegistry getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The controller must restore while the lifecycle is still INITIALIZED.
        savedStateController.performRestore(savedInstanceState);
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedStateController.performSave(outState);
    }
}
