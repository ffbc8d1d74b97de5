package g;

import android.view.Menu;
import android.view.MenuItem;

import h.m_2;

/**
 * Each method receives, as its first argument, the mode that calls it.
 */
public interface ActionModeCallback {
    boolean onCreateActionMode(b_2 mode, Menu menu);

    void onDestroyActionMode(b_2 mode);

    boolean onPrepareActionMode(b_2 mode, m_2 menu);

    boolean onActionItemClicked(b_2 mode, MenuItem item);
}
