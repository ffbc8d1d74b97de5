/*
 * Extends MenuBuilder for the menu attached to one parent item. Its own items live in the
 * inherited list. rootMenu and dispatchMenuItemSelected delegate upward, so presenter access and
 * the callback chain run through the parent menus. setIcon goes to the owning item rather than to
 * the header.
 */
package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import app.menu.impl.MenuItemImpl;

/**
 * The menu an item opens. Selections not handled here go on to the menu holding the item, and the
 * header, which starts as the item's title, heads the dialog the presenter shows it in.
 */
public final class SubMenuBuilder extends MenuBuilder implements SubMenu {
    public final MenuBuilder parent;
    public final MenuItemImpl item;
    public CharSequence headerTitle;
    public Drawable headerIcon;
    public View headerView;

    public SubMenuBuilder(Context context, MenuBuilder parent, MenuItemImpl item) {
        super(context);
        this.parent = parent;
        this.item = item;
        // Copied once, so later changes to the item's title do not update the header.
        this.headerTitle = item.getTitle();
    }

    @Override
    public MenuBuilder rootMenu() {
        // Recurses up the chain, so a sub-menu of a sub-menu reaches the top-level menu.
        return parent.rootMenu();
    }

    @Override
    public boolean dispatchMenuItemSelected(MenuItem selected) {
        // Its own callback is asked first; the parent is asked only when that callback is null or
        // returns false.
        return super.dispatchMenuItemSelected(selected) || parent.dispatchMenuItemSelected(selected);
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        return setHeaderTitle(context.getString(titleRes));
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        headerTitle = title;
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        return setHeaderIcon(context.getDrawable(iconRes));
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        headerIcon = icon;
        return this;
    }

    /** A header view takes the place of the header title and icon. */
    @Override
    public SubMenu setHeaderView(View view) {
        headerView = view;
        return this;
    }

    @Override
    public void clearHeader() {
        // Clears all three header parts together.
        headerTitle = null;
        headerIcon = null;
        headerView = null;
    }

    @Override
    public SubMenu setIcon(int iconRes) {
        // Sets the parent item's icon, which redraws through the parent menu because item.menu is
        // that menu.
        item.setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        item.setIcon(icon);
        return this;
    }

    @Override
    public MenuItem getItem() {
        return item;
    }
}
