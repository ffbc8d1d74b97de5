/*
 * Holds the state of one menu item and reports changes to its owning MenuBuilder through
 * menu.onItemsChanged, mostly only when a value actually changes. invoke is the selection chain
 * the menu's performItemAction runs first. Check state goes through setChecked, which hands
 * exclusive items to menu.setExclusiveItemChecked and others to setCheckedInt. The action view is
 * either set directly or made lazily by an action provider, and each setter clears the other.
 */
package app.menu.impl;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import app.menu.MenuBuilder;
import app.menu.SubMenuBuilder;

/**
 * An item of a MenuBuilder. A change that shows tells the menu, which redraws its presenter.
 */
public final class MenuItemImpl implements MenuItem {
    /**
     * The menu that owns the item; its context serves strings, drawables and startActivity.
     */
    public final MenuBuilder menu;
    private final int groupId;
    private final int itemId;
    /**
     * Fixed at creation, because MenuBuilder places the item by it only at insertion.
     */
    private final int order;
    private CharSequence title;
    private CharSequence titleCondensed;
    private Drawable icon;
    private Intent intent;
    /**
     * 0 means no shortcut; the alphabetic shortcut is stored lower-case.
     */
    private char numericShortcut;
    private char alphabeticShortcut;
    private boolean checkable;
    private boolean checked;
    /**
     * New items start visible and enabled, not checkable and unchecked.
     */
    private boolean visible = true;
    private boolean enabled = true;
    /** Checking an exclusive item unchecks the other exclusive items of its group. */
    public boolean exclusive;
    /**
     * Bit flags; only SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW is read by this class.
     */
    public int showAsAction;
    private View actionView;
    private ActionProvider actionProvider;
    /**
     * True while a collapsible action view is shown expanded; only expandActionView and
     * collapseActionView change it.
     */
    private boolean actionViewExpanded;
    private OnMenuItemClickListener clickListener;
    private OnActionExpandListener expandListener;
    /**
     * Set by MenuBuilder.addSubMenu; non-null marks a sub-menu item.
     */
    public SubMenuBuilder subMenu;

    public MenuItemImpl(MenuBuilder menu, int groupId, int itemId, int order, CharSequence title) {
        this.menu = menu;
        this.groupId = groupId;
        this.itemId = itemId;
        this.order = order;
        this.title = title;
    }

    /**
     * Tries the item's own listener, then the menu's callback, then starts the item's intent, then
     * the action provider's default action; returns whether one of them took the selection.
     */
    public boolean invoke() {
        // A listener returning true stops the chain, and the callback is never told.
        if (clickListener != null && clickListener.onMenuItemClick(this)) {
            return true;
        }
        // When the item lives in a sub-menu, SubMenuBuilder passes an unhandled selection up
        // through the parent menus.
        if (menu.dispatchMenuItemSelected(this)) {
            return true;
        }
        if (intent != null) {
            try {
                menu.context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                // A missing activity is logged and the action provider still gets its turn.
                Log.e("MenuItemImpl", "No activity for the item's intent", e);
            }
        }
        // With no provider the result is false, meaning nothing took the selection.
        return actionProvider != null && actionProvider.onPerformDefaultAction();
    }

    public boolean hasCollapsibleActionView() {
        // Calling getActionView here can make the provider create its view.
        return (showAsAction & SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) != 0 && getActionView() != null;
    }

    /** Sets the checked state without unchecking the rest of an exclusive group. */
    public void setCheckedInt(boolean checked) {
        // Unchanged state causes no redraw; setExclusiveItemChecked calls this for every exclusive
        // item of the group.
        if (this.checked != checked) {
            this.checked = checked;
            menu.onItemsChanged();
        }
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        this.title = title;
        // Redraws every time, even when the title is the same.
        menu.onItemsChanged();
        return this;
    }

    @Override
    public MenuItem setTitle(int titleRes) {
        return setTitle(menu.context.getString(titleRes));
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence titleCondensed) {
        this.titleCondensed = titleCondensed;
        // Stored without a redraw, unlike setTitle.
        return this;
    }

    /** Falls back to the title. */
    @Override
    public CharSequence getTitleCondensed() {
        return titleCondensed != null ? titleCondensed : title;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        menu.onItemsChanged();
        return this;
    }

    /** Resource 0 removes the icon. */
    @Override
    public MenuItem setIcon(int iconRes) {
        return setIcon(iconRes != 0 ? menu.context.getDrawable(iconRes) : null);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        // Stored without a redraw; invoke starts it when neither the listener nor the callback
        // handles the item.
        this.intent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        numericShortcut = numericChar;
        // Lower-cased so findItemWithShortcut can compare with the lower-cased key, e.g. S is
        // stored as s.
        alphabeticShortcut = Character.toLowerCase(alphaChar);
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        // Stored as given, with no case change.
        numericShortcut = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return numericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        alphabeticShortcut = Character.toLowerCase(alphaChar);
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return alphabeticShortcut;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        // Only a real change redraws, so setGroupCheckable over a group that already has the value
        // redraws nothing.
        if (this.checkable != checkable) {
            this.checkable = checkable;
            menu.onItemsChanged();
        }
        return this;
    }

    @Override
    public boolean isCheckable() {
        return checkable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        // Checking an exclusive item goes through the menu to uncheck its group; unchecking, or
        // any non-exclusive item, changes only this item.
        if (exclusive && checked) {
            menu.setExclusiveItemChecked(this);
        } else {
            setCheckedInt(checked);
        }
        return this;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            menu.onItemsChanged();
        }
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            menu.onItemsChanged();
        }
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasSubMenu() {
        return subMenu != null;
    }

    @Override
    public SubMenuBuilder getSubMenu() {
        return subMenu;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    /** Only context-menu items carry menu info. */
    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    @Override
    public void setShowAsAction(int actionEnum) {
        // Replaces all flags and always redraws; hasCollapsibleActionView and collapseActionView
        // read the collapse bit.
        showAsAction = actionEnum;
        menu.onItemsChanged();
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        // Same as setShowAsAction, but returns the item for chaining.
        setShowAsAction(actionEnum);
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        actionView = view;
        // Setting a view drops any provider, so getActionView never replaces this view with one
        // from a provider.
        actionProvider = null;
        menu.onItemsChanged();
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        // The new LinearLayout only supplies layout params during inflation; attachToRoot false
        // keeps the view unattached.
        return setActionView(LayoutInflater.from(menu.context).inflate(resId, new LinearLayout(menu.context), false));
    }

    /** An action provider makes the view the first time it is asked for. */
    @Override
    public View getActionView() {
        if (actionView == null && actionProvider != null) {
            // Made once and cached in actionView; setActionProvider clears it so that a new
            // provider makes a fresh view.
            actionView = actionProvider.onCreateActionView(this);
        }
        return actionView;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        // The old view is dropped, so the next getActionView asks the new provider.
        this.actionView = null;
        this.actionProvider = actionProvider;
        menu.onItemsChanged();
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    /** Shows a collapsible action view in the item's place, if the expand listener allows it. */
    @Override
    public boolean expandActionView() {
        // With no collapse flag, no view, or the view already expanded, the result is false and
        // the listener is not called.
        if (!hasCollapsibleActionView() || actionViewExpanded) {
            return false;
        }
        // A listener returning false vetoes the expansion, and the item stays collapsed.
        if (expandListener != null && !expandListener.onMenuItemActionExpand(this)) {
            return false;
        }
        actionViewExpanded = true;
        menu.onItemsChanged();
        return true;
    }

    @Override
    public boolean collapseActionView() {
        // Without the collapse flag there is nothing to collapse, so the result is false.
        if ((showAsAction & SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) == 0) {
            return false;
        }
        if (!actionViewExpanded) {
            // An item that is already collapsed counts as success without asking the listener.
            return true;
        }
        // The listener can veto the collapse, and the item then stays expanded.
        if (expandListener != null && !expandListener.onMenuItemActionCollapse(this)) {
            return false;
        }
        actionViewExpanded = false;
        menu.onItemsChanged();
        return true;
    }

    @Override
    public boolean isActionViewExpanded() {
        return actionViewExpanded;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        // Used by both expandActionView and collapseActionView; null lets both go ahead without
        // asking.
        expandListener = listener;
        return this;
    }
}
