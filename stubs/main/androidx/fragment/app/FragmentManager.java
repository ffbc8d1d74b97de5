// Stand-in for androidx.fragment.app.FragmentManager (fragment, served only as an AAR), on
// android.app.FragmentManager.
package androidx.fragment.app;

/**
 * Runs the transactions still pending on the framework fragment manager.
 */
public final class FragmentManager {
    public final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** Returns whether any transaction ran. */
    public boolean executePendingTransactions() {
        return manager.executePendingTransactions();
    }
}
