// Stand-in for androidx.fragment.app.FragmentHostCallback (fragment, served only as an AAR): the
// host of a fragment, as the dialog fragment reaches it through its field host.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

/**
 * Holds the activity that hosts the fragment.
 */
public final class FragmentHostCallback {
    public final ComponentActivity activity;

    public FragmentHostCallback(ComponentActivity activity) {
        this.activity = activity;
    }
}
