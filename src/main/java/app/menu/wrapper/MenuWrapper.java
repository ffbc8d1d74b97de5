/*
 * Presents a MenuBuilder to framework code as an android.view.Menu. Group, visibility, shortcut
 * and lifecycle calls are forwarded as they are. Every call that returns a single item passes it
 * through wrap, so callers only ever see MenuItemWrappers that carry this menu's context.
 * Sub-menus are returned exactly as the builder gives them, without wrapping.
 */
package app.menu.wrapper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import app.menu.MenuBuilder;
import app.menu.impl.MenuItemImpl;

/**
 * A MenuBuilder as the framework Menu a framework action-mode callback gets: calls go to the
 * builder, and the items handed out are MenuItemWrappers.
 */
public final class MenuWrapper implements Menu {
    /**
     * This context is passed on to every item wrapper, where it is used to inflate action-view
     * layouts.
     */
    public final Context context;
    public final MenuBuilder menu;

    public MenuWrapper(Context context, MenuBuilder menu) {
        this.context = context;
        this.menu = menu;
    }

    /**
     * A null item stays null, so findItem and getItem keep the Menu rule of returning null when
     * nothing matches. Each call builds a new wrapper, so compare the returned items by getItemId
     * rather than by identity.
     */
    private MenuItem wrap(MenuItemImpl item) {
        return item != null ? new MenuItemWrapper(context, item) : null;
    }

    @Override
    public MenuItem add(CharSequence title) {
        return wrap(menu.add(title));
    }

    @Override
    public MenuItem add(int titleRes) {
        return wrap(menu.add(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return wrap(menu.add(groupId, itemId, order, title));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return wrap(menu.add(groupId, itemId, order, titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return menu.addSubMenu(title);
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return menu.addSubMenu(titleRes);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return menu.addSubMenu(groupId, itemId, order, title);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return menu.addSubMenu(groupId, itemId, order, titleRes);
    }

    /** The items written to outSpecificItems are wrapped too. */
    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        // The builder fills a scratch array of the same length as the caller's array. Each entry
        // is then wrapped and copied across. For example, if the caller passes 3 slots and the
        // builder fills 2, the third slot stays null, because wrap turns a null entry into null.
        MenuItem[] items = outSpecificItems != null ? new MenuItem[outSpecificItems.length] : null;
        // When the caller passes no array, null is passed on, and only the count comes back.
        int count = menu.addIntentOptions(groupId, itemId, order, caller, specifics, intent, flags, items);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // The cast assumes the builder only writes MenuItemImpl instances, or null, into
                // the slots.
                outSpecificItems[i] = wrap((MenuItemImpl) items[i]);
            }
        }
        return count;
    }

    @Override
    public void removeItem(int id) {
        menu.removeItem(id);
    }

    @Override
    public void removeGroup(int groupId) {
        menu.removeGroup(groupId);
    }

    @Override
    public void clear() {
        menu.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        menu.setGroupCheckable(group, checkable, exclusive);
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        menu.setGroupVisible(group, visible);
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        menu.setGroupEnabled(group, enabled);
    }

    @Override
    public boolean hasVisibleItems() {
        return menu.hasVisibleItems();
    }

    @Override
    public MenuItem findItem(int id) {
        return wrap(menu.findItem(id));
    }

    @Override
    public int size() {
        return menu.size();
    }

    @Override
    public MenuItem getItem(int index) {
        return wrap(menu.getItem(index));
    }

    @Override
    public void close() {
        menu.close();
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return menu.performShortcut(keyCode, event, flags);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return menu.isShortcutKey(keyCode, event);
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return menu.performIdentifierAction(id, flags);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        menu.setQwertyMode(isQwerty);
    }
}
