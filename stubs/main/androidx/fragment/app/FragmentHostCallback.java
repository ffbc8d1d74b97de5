// Stand-in for androidx.fragment.app.FragmentHostCallback (fragment, served only as an AAR): the
// host of a fragment, as the dialog fragment reaches it through its field host.
package androidx.fragment.app;

/**
 * Holds the activity that hosts the fragment.
 */
public final class FragmentHostCallback {
    public final androidx.activity.ComponentActivity activity;

    public FragmentHostCallback(androidx.activity.ComponentActivity activity) {
        this.activity = activity;
    }
}
