// Stand-in for androidx.fragment.app.FragmentManager (named r_2 in the first commit; fragment,
// served only as an AAR), on android.app.FragmentManager.
package androidx.fragment.app;

import android.app.FragmentManager;

/**
 * G() runs the transactions still pending on the framework fragment manager.
 */
public final class r_2 {
    public final FragmentManager manager;

    public r_2(FragmentManager manager) {
        this.manager = manager;
    }

    /** Returns whether any transaction ran. */
    public boolean G() {
        return manager.executePendingTransactions();
    }
}
