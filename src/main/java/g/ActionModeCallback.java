/*
 * Receives an action mode's lifecycle: menu creation, preparation on invalidate, item clicks, and
 * destruction on finish.
 */
package g;

import android.view.Menu;
import android.view.MenuItem;

import app.menu.MenuBuilder;

public interface ActionModeCallback {
    boolean onCreateActionMode(ActionMode2 mode, Menu menu);

    void onDestroyActionMode(ActionMode2 mode);

    boolean onPrepareActionMode(ActionMode2 mode, MenuBuilder menu);

    boolean onActionItemClicked(ActionMode2 mode, MenuItem item);
}
