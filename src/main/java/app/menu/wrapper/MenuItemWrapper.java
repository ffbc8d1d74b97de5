/*
 * Presents a MenuItemImpl to framework code as an android.view.MenuItem. Every getter and setter
 * forwards to the wrapped item, and each setter returns the wrapper so chained calls stay on the
 * framework type. Click and expand listeners are adapted so they receive this wrapper rather than
 * the inner item. MenuWrapper makes a fresh wrapper every time it hands out an item, so two
 * lookups of one item give different objects that share the same MenuItemImpl.
 */
package app.menu.wrapper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;

import app.menu.impl.MenuItemImpl;

/**
 * A MenuItemImpl as the framework MenuItem a framework action-mode callback gets: calls go to the
 * item, setters return the wrapper, and listeners are handed the wrapper.
 */
public final class MenuItemWrapper implements MenuItem {
    /**
     * The context is used only to inflate action views given as layout resources; it must be
     * non-null before setActionView(int) is called.
     */
    public final Context context;
    /**
     * All state lives here; the wrapper holds none of its own, so changes made through any wrapper
     * of an item are seen by all the others.
     */
    public final MenuItemImpl item;

    public MenuItemWrapper(Context context, MenuItemImpl item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public int getItemId() {
        return item.getItemId();
    }

    @Override
    public int getGroupId() {
        return item.getGroupId();
    }

    @Override
    public int getOrder() {
        return item.getOrder();
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        item.setTitle(title);
        return this;
    }

    @Override
    public MenuItem setTitle(int titleRes) {
        item.setTitle(titleRes);
        return this;
    }

    @Override
    public CharSequence getTitle() {
        return item.getTitle();
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        item.setTitleCondensed(title);
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        return item.getTitleCondensed();
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        item.setIcon(icon);
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        item.setIcon(iconRes);
        return this;
    }

    @Override
    public Drawable getIcon() {
        return item.getIcon();
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        item.setIntent(intent);
        return this;
    }

    @Override
    public Intent getIntent() {
        return item.getIntent();
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        item.setShortcut(numericChar, alphaChar);
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        item.setNumericShortcut(numericChar);
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return item.getNumericShortcut();
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        item.setAlphabeticShortcut(alphaChar);
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return item.getAlphabeticShortcut();
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        item.setCheckable(checkable);
        return this;
    }

    @Override
    public boolean isCheckable() {
        return item.isCheckable();
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        item.setChecked(checked);
        return this;
    }

    @Override
    public boolean isChecked() {
        return item.isChecked();
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        item.setVisible(visible);
        return this;
    }

    @Override
    public boolean isVisible() {
        return item.isVisible();
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        item.setEnabled(enabled);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return item.isEnabled();
    }

    @Override
    public boolean hasSubMenu() {
        return item.hasSubMenu();
    }

    @Override
    public SubMenu getSubMenu() {
        return item.getSubMenu();
    }

    @Override
    public MenuItem setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        // The item calls the lambda with itself, the MenuItemImpl. The lambda ignores that
        // argument and passes this wrapper, so the listener gets the same MenuItem it set the
        // listener on. Its boolean result goes back to the item unchanged. Passing null clears the
        // item's listener.
        item.setOnMenuItemClickListener(listener != null ? clicked -> listener.onMenuItemClick(this) : null);
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return item.getMenuInfo();
    }

    /**
     * The framework interface declares this setter void, so, unlike setShowAsActionFlags below, it
     * cannot return the wrapper.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
        item.setShowAsAction(actionEnum);
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        item.setShowAsActionFlags(actionEnum);
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        item.setActionView(view);
        return this;
    }

    /** The view is inflated in the wrapper's context, the one the callback was wrapped with. */
    @Override
    public MenuItem setActionView(int resId) {
        // The throwaway LinearLayout only supplies layout parameters for the inflated root.
        // Because attachToRoot is false, the view is not added to it and is returned on its own.
        item.setActionView(LayoutInflater.from(context).inflate(resId, new LinearLayout(context), false));
        return this;
    }

    @Override
    public View getActionView() {
        return item.getActionView();
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        item.setActionProvider(actionProvider);
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return item.getActionProvider();
    }

    @Override
    public boolean expandActionView() {
        return item.expandActionView();
    }

    @Override
    public boolean collapseActionView() {
        return item.collapseActionView();
    }

    @Override
    public boolean isActionViewExpanded() {
        return item.isActionViewExpanded();
    }

    @Override
    public MenuItem setOnActionExpandListener(final OnActionExpandListener listener) {
        // Both callbacks discard the item they are given and pass MenuItemWrapper.this instead.
        // Their return values, which say whether the expand or collapse may proceed, go back to
        // the item. A null listener clears the one already set.
        item.setOnActionExpandListener(listener == null ? null : new OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem expanded) {
                return listener.onMenuItemActionExpand(MenuItemWrapper.this);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem collapsed) {
                return listener.onMenuItemActionCollapse(MenuItemWrapper.this);
            }
        });
        return this;
    }
}
