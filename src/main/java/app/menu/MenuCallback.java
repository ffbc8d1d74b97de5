package app.menu;

import android.view.MenuItem;

/**
 * What a MenuBuilder reports to its owner.
 */
public interface MenuCallback {
    /** The menu is about to show its overflow. */
    void onMenuModeChange(MenuBuilder menu);

    /** Returns whether the selection was handled. */
    boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);
}
