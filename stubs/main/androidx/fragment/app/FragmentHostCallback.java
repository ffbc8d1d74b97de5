// Stand-in for androidx.fragment.app.FragmentHostCallback (fragment, served only as an AAR): the
// host of a fragment, as the dialog fragment c_2 reaches it through its field s.
package androidx.fragment.app;

/**
 * Holds the activity (g) that hosts the fragment.
 */
public final class FragmentHostCallback {
    public final androidx.activity.c_2 g;

    public FragmentHostCallback(androidx.activity.c_2 activity) {
        this.g = activity;
    }
}
