/*
 * Implements android.view.Menu over one ordered ArrayList of MenuItemImpl. Every structural or
 * visible change goes to onItemsChanged. That method redraws through presenter, or only records
 * that a redraw is owed while dispatching is stopped. Selections go from performShortcut or
 * performIdentifierAction to performItemAction, which has the item invoke itself and then expands
 * it, opens its sub-menu or closes. Sub-menus are MenuBuilders too and reach the presenter through
 * rootMenu.
 */
package app.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import app.menu.impl.MenuItemImpl;
import app.widget.MenuPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of an action mode or a toolbar: items kept by order, selections reported to callback,
 * and every change redrawn by presenter, held back while dispatching is stopped.
 */
public class MenuBuilder implements Menu {
    public final Context context;
    /**
     * Kept sorted by order, with items of equal order in insertion order; the list index is the
     * display position.
     */
    public final ArrayList<MenuItemImpl> items = new ArrayList<>();
    /** The show-as-action flags each new item starts with. */
    public int defaultShowAsAction;
    /**
     * May be null; dispatchMenuItemSelected then reports the selection as not handled.
     */
    public MenuCallback callback;
    /**
     * While null, onItemsChanged redraws nothing and performItemAction cannot open a sub-menu.
     */
    public MenuPresenter presenter;
    /**
     * Starts from the device keyboard configuration; setQwertyMode can override it.
     */
    private boolean qwertyMode;
    /**
     * True between stop and start calls; changes then only set itemsChangedWhileStopped.
     */
    private boolean preventDispatchingItemsChanged;
    /**
     * Records that at least one change came in while stopped, so that start redraws exactly once.
     */
    private boolean itemsChangedWhileStopped;

    public MenuBuilder(Context context) {
        this.context = context;
        // Only a configuration reporting a qwerty keyboard starts in qwerty mode; any other
        // keyboard setting uses numeric shortcuts.
        qwertyMode = context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }

    @Override
    public MenuItemImpl add(CharSequence title) {
        // NONE, which is 0, for group, id and order places the item among the other order-0 items.
        return add(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItemImpl add(int titleRes) {
        return add(NONE, NONE, NONE, context.getString(titleRes));
    }

    @Override
    public MenuItemImpl add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public MenuItemImpl add(int groupId, int itemId, int order, CharSequence title) {
        MenuItemImpl item = new MenuItemImpl(this, groupId, itemId, order, title);
        // Copied at creation, so later changes to defaultShowAsAction leave existing items alone.
        item.showAsAction = defaultShowAsAction;
        // A new item goes after every item whose order is not greater than its own.
        int index = items.size();
        // e.g. orders [0,1,1,3] and a new item of order 1: the scan stops before the 3 and inserts
        // at index 3, after the existing 1s.
        while (index > 0 && items.get(index - 1).getOrder() > order) {
            index--;
        }
        items.add(index, item);
        // Redraws now or, while dispatching is stopped, owes a redraw.
        onItemsChanged();
        return item;
    }

    @Override
    public SubMenuBuilder addSubMenu(CharSequence title) {
        return addSubMenu(NONE, NONE, NONE, title);
    }

    @Override
    public SubMenuBuilder addSubMenu(int titleRes) {
        return addSubMenu(NONE, NONE, NONE, context.getString(titleRes));
    }

    @Override
    public SubMenuBuilder addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public SubMenuBuilder addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        // The sub-menu's item goes through add, so it is ordered and redrawn like any other item.
        MenuItemImpl item = add(groupId, itemId, order, title);
        SubMenuBuilder subMenu = new SubMenuBuilder(context, this, item);
        // This link makes hasSubMenu true, so findItem, shortcut lookup and performItemAction
        // descend into the sub-menu.
        item.subMenu = subMenu;
        return subMenu;
    }

    /**
     * Adds one item for each activity that answers the intents, as Menu.addIntentOptions
     * describes; an item's intent names its activity.
     */
    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> found = packageManager.queryIntentActivityOptions(caller, specifics, intent, 0);
        // A null result counts as no matches, so nothing is added.
        int count = found != null ? found.size() : 0;
        // Without FLAG_APPEND_TO_GROUP the group's earlier items are removed first, so repeated
        // calls replace items rather than pile them up.
        if ((flags & FLAG_APPEND_TO_GROUP) == 0) {
            removeGroup(groupId);
        }
        for (int i = 0; i < count; i++) {
            ResolveInfo info = found.get(i);
            // A specificIndex below 0 means the match came from the general intent; otherwise the
            // specific intent that matched is copied.
            Intent itemIntent = new Intent(info.specificIndex < 0 ? intent : specifics[info.specificIndex]);
            // Naming the component makes the item start exactly the activity that was resolved.
            itemIntent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName,
                    info.activityInfo.name));
            // All these items share itemId and order, so they keep the resolver's order after any
            // existing items of equal order.
            MenuItemImpl item = add(groupId, itemId, order, info.loadLabel(packageManager));
            item.setIcon(info.loadIcon(packageManager));
            item.setIntent(itemIntent);
            if (outSpecificItems != null && info.specificIndex >= 0) {
                // outSpecificItems is indexed like specifics; slots with no matching activity stay
                // as they were.
                outSpecificItems[info.specificIndex] = item;
            }
        }
        // The count of activities found, which equals the number of items added.
        return count;
    }

    /** Removes the first item with the id. */
    @Override
    public void removeItem(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == id) {
                items.remove(i);
                // Only an actual removal redraws; an unknown id changes nothing.
                onItemsChanged();
                return;
            }
        }
    }

    @Override
    public void removeGroup(int groupId) {
        // removeIf reports whether anything matched, so an empty group causes no redraw.
        if (items.removeIf(item -> item.getGroupId() == groupId)) {
            onItemsChanged();
        }
    }

    @Override
    public void clear() {
        // Redraws even when the menu was already empty.
        items.clear();
        onItemsChanged();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (MenuItemImpl item : items) {
            if (item.getGroupId() == group) {
                // Set before setCheckable, so a redraw that setCheckable triggers already sees it;
                // each changed item triggers its own redraw unless dispatching is stopped.
                item.exclusive = exclusive;
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (MenuItemImpl item : items) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (MenuItemImpl item : items) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // Looks only at this menu's own items, not into sub-menus.
        for (MenuItemImpl item : items) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /** Looks in the sub-menus too. */
    @Override
    public MenuItemImpl findItem(int id) {
        // Depth-first: an item's own id is checked before its sub-menu, and an earlier item's
        // sub-menu wins over a later top-level item with the same id.
        for (MenuItemImpl item : items) {
            if (item.getItemId() == id) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItemImpl found = item.subMenu.findItem(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItemImpl getItem(int index) {
        // The index follows the order-sorted list; an index out of range throws
        // IndexOutOfBoundsException.
        return items.get(index);
    }

    /** Dismisses the popups the presenter shows for this menu. */
    @Override
    public void close() {
        // Goes through rootMenu so a sub-menu closes the popups of the menu that shows it.
        MenuPresenter menuPresenter = rootMenu().presenter;
        if (menuPresenter != null) {
            menuPresenter.dismissPopupMenus();
        }
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        MenuItemImpl item = findItemWithShortcut(event);
        // A matching item still goes through performItemAction, which may already have closed the
        // menu.
        boolean handled = item != null && performItemAction(item, flags);
        // FLAG_ALWAYS_PERFORM_CLOSE closes the menu even when no item matched.
        if ((flags & FLAG_ALWAYS_PERFORM_CLOSE) != 0) {
            close();
        }
        return handled;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return findItemWithShortcut(event) != null;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        // An unknown id gives null, which performItemAction answers with false.
        return performItemAction(findItem(id), flags);
    }

    /** Alphabetic shortcuts count in qwerty mode, numeric ones otherwise. */
    @Override
    public void setQwertyMode(boolean isQwerty) {
        qwertyMode = isQwerty;
    }

    MenuItemImpl findItemWithShortcut(KeyEvent event) {
        // In qwerty mode the typed character is lower-cased to match the stored lower-case
        // shortcuts, e.g. Shift+S gives s; otherwise KeyEvent.getNumber gives the dial-pad
        // character.
        char pressed = qwertyMode ? Character.toLowerCase((char) event.getUnicodeChar()) : event.getNumber();
        // 0 means the key produces no character of the wanted kind, so nothing can match.
        if (pressed == 0) {
            return null;
        }
        for (MenuItemImpl item : items) {
            // The sub-menu is searched before the item's own shortcut, so a nested match wins.
            if (item.hasSubMenu()) {
                MenuItemImpl found = item.subMenu.findItemWithShortcut(event);
                if (found != null) {
                    return found;
                }
            }
            char shortcut = qwertyMode ? item.getAlphabeticShortcut() : item.getNumericShortcut();
            // Disabled items are passed over and the search goes on; lower-casing here also covers
            // numeric shortcuts, which are stored as given.
            if (shortcut != 0 && Character.toLowerCase(shortcut) == pressed && item.isEnabled()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Runs a selected item: its own listener, the callback, its intent or its action provider. An
     * item with a collapsible action view expands it, and a sub-menu item opens its sub-menu; any
     * other item closes the menu unless flags hold FLAG_PERFORM_NO_CLOSE.
     */
    public boolean performItemAction(MenuItem item, int flags) {
        // A MenuItem of any other class fails this cast with ClassCastException.
        MenuItemImpl itemImpl = (MenuItemImpl) item;
        // null is what performIdentifierAction passes for an unknown id.
        if (itemImpl == null || !itemImpl.isEnabled()) {
            return false;
        }
        // invoke runs first, so a listener or the callback can handle the item before any expand
        // or sub-menu step.
        boolean invoked = itemImpl.invoke();
        MenuPresenter menuPresenter = rootMenu().presenter;
        // For a collapsible action view the menu closes only if something took the selection; a
        // refused expand with no handler leaves it open.
        if (itemImpl.hasCollapsibleActionView()) {
            invoked |= itemImpl.expandActionView();
            if (invoked) {
                close();
            }
        } else if (itemImpl.hasSubMenu()) {
            // A sub-menu opens only through a presenter; with no presenter and no handler, the
            // menu closes.
            invoked |= menuPresenter != null && menuPresenter.showSubMenu(itemImpl.subMenu);
            if (!invoked) {
                close();
            }
        } else if ((flags & FLAG_PERFORM_NO_CLOSE) == 0) {
            close();
        }
        return invoked;
    }

    public boolean dispatchMenuItemSelected(MenuItem item) {
        // SubMenuBuilder extends this by passing unhandled selections up to its parent.
        return callback != null && callback.onMenuItemSelected(this, item);
    }

    /** The menu is about to show its overflow; the callback gets to prepare it first. */
    public void changeMenuMode() {
        if (callback != null) {
            callback.onMenuModeChange(this);
        }
    }

    /** The menu whose presenter shows this one. */
    public MenuBuilder rootMenu() {
        // A top-level menu is its own root; SubMenuBuilder overrides this to return its parent's
        // root.
        return this;
    }

    /** Checks item and unchecks the other exclusive, checkable items of its group. */
    public void setExclusiveItemChecked(MenuItemImpl item) {
        for (MenuItemImpl other : items) {
            // Items of other groups, and non-exclusive or non-checkable items of this group, are
            // left untouched.
            if (other.getGroupId() == item.getGroupId() && other.exclusive && other.isCheckable()) {
                // setCheckedInt rather than setChecked, so an exclusive item does not re-enter
                // this loop; each item redraws only if its state changes.
                other.setCheckedInt(other == item);
            }
        }
    }

    public void onItemsChanged() {
        // While stopped only a flag is set, and nothing redraws until start.
        if (preventDispatchingItemsChanged) {
            itemsChangedWhileStopped = true;
        } else if (presenter != null) {
            presenter.updateMenuView();
        }
    }

    /** Holds changes back until startDispatchingItemsChanged, so a batch redraws once. */
    public void stopDispatchingItemsChanged() {
        // Nested stop calls do nothing, so the flag is only cleared at the outer stop, and a
        // single start ends the hold.
        if (!preventDispatchingItemsChanged) {
            preventDispatchingItemsChanged = true;
            itemsChangedWhileStopped = false;
        }
    }

    public void startDispatchingItemsChanged() {
        // Cleared first, so the onItemsChanged below redraws instead of deferring again.
        preventDispatchingItemsChanged = false;
        // e.g. three additions while stopped give one redraw here, and no change gives none.
        if (itemsChangedWhileStopped) {
            itemsChangedWhileStopped = false;
            onItemsChanged();
        }
    }
}
