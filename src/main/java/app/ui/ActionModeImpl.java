/*
 * Implements an action mode on top of a DecorActionBar: title, subtitle and custom view go to the
 * bar's context view, and a MenuBuilder owned by the mode routes item selections and mode changes
 * back to the ActionModeCallback. The host's actionMode field marks the live mode, and finish and
 * invalidate do nothing for any other instance. finish drops the callback, so after it menu clicks
 * return false and menu mode changes are ignored. When hiddenByApp is set, the destroy call is
 * handed to ActionModeAnimatorListener to run when the hide animation ends.
 */
package app.ui;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.ActionBarContextView;

import app.actionmode.ActionMenuInflater;
import g.ActionMode2;
import g.ActionModeCallback;
import app.cert.ChipReader;
import app.menu.MenuBuilder;
import app.menu.MenuCallback;
import app.widget.MenuPresenter;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ActionModeImpl extends ActionMode2 implements MenuCallback {
    public ActionModeCallback callback;
    /**
     * Held weakly so the mode does not keep a replaced or detached view alive; getCustomView then
     * returns null.
     */
    public WeakReference customViewRef;
    public final Context context;
    public final DecorActionBar host;
    public final MenuBuilder menu;

        public ActionModeImpl(DecorActionBar host, Context context, ChipReader callback) {
            this.host = host;
            this.context = context;
            // The ChipReader is stored as the ActionModeCallback, so it must implement that
            // interface.
            this.callback = callback;
            MenuBuilder menuBuilder = new MenuBuilder(context);
            menuBuilder.defaultShowAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
            this.menu = menuBuilder;
            // Registering this as the menu callback routes item selections to onMenuItemSelected
            // and mode changes to onMenuModeChange.
            menuBuilder.callback = this;
        }

        @Override
        public final void onMenuModeChange(MenuBuilder menuBuilder) {
            if (this.callback == null) {
                return;
            }
            // Re-preparing the menu before showing the overflow lets the callback update its items
            // for the new menu mode.
            invalidate();
            MenuPresenter menuPresenter = this.host.contextView.actionMenuPresenter;
            if (menuPresenter != null) {
                menuPresenter.showOverflowMenu();
            }
        }

        @Override
        public final void finish() {
            DecorActionBar actionBar = this.host;
            if (actionBar.actionMode != this) {
                return;
            }
            // While the app keeps the bar hidden, the hide animation listener calls onDestroy at
            // animation end instead of here.
            if (actionBar.hiddenByApp) {
                actionBar.deferredMode = this;
                actionBar.deferredCallback = this.callback;
            } else {
                this.callback.onDestroyActionMode(this);
            }
            // The callback is nulled only after the deferral has copied it, so the deferred
            // destroy still has it while later menu events see none.
            this.callback = null;
            actionBar.animateToMode(false);
            ActionBarContextView actionBarContextView = actionBar.contextView;
            // Clearing both references along with the child views keeps customView and menuView
            // from pointing at removed views.
            if (actionBarContextView.close == null) {
                actionBarContextView.removeAllViews();
                actionBarContextView.customView = null;
                actionBarContextView.menuView = null;
            }
            actionBar.decorToolbar.toolbar.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            // Reapplies the bar's stored hide-on-content-scroll flag to the overlay layout once
            // the mode ends.
            actionBar.overlayLayout.setHideOnContentScrollEnabled(actionBar.hideOnContentScroll);
            actionBar.actionMode = null;
        }

        @Override
        public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
            ActionModeCallback actionModeCallback = this.callback;
            if (actionModeCallback != null) {
                return actionModeCallback.onActionItemClicked(this, menuItem);
            }
            return false;
        }

        @Override
        public final View getCustomView() {
            Reference reference = this.customViewRef;
            if (reference != null) {
                return (View) reference.get();
            }
            return null;
        }

        @Override
        public final MenuBuilder getMenu() {
            return this.menu;
        }

        @Override
        public final MenuInflater getMenuInflater() {
            // A new inflater is built on each call, bound to the mode's context.
            return new ActionMenuInflater(this.context);
        }

        @Override
        public final CharSequence getSubtitle() {
            return this.host.contextView.getSubtitle();
        }

        @Override
        public final CharSequence getTitle() {
            return this.host.contextView.getTitle();
        }

        @Override
        public final void invalidate() {
            if (this.host.actionMode != this) {
                return;
            }
            MenuBuilder menuBuilder = this.menu;
            // Item-changed dispatch is paused while the callback edits the menu and resumed in
            // finally, so a throwing callback does not leave dispatch stopped.
            menuBuilder.stopDispatchingItemsChanged();
            try {
                this.callback.onPrepareActionMode(this, menuBuilder);
            } finally {
                menuBuilder.startDispatchingItemsChanged();
            }
        }

        @Override
        public final boolean isTitleOptional() {
            return this.host.contextView.titleOptional;
        }

        @Override
        public final void setCustomView(View view) {
            this.host.contextView.setCustomView(view);
            this.customViewRef = new WeakReference(view);
        }

        @Override
        public final void setSubtitle(int i) {
            // Resource ids are resolved through the host's context, not the mode's own context.
            setSubtitle(this.host.context.getResources().getString(i));
        }

        @Override
        public final void setSubtitle(CharSequence charSequence) {
            this.host.contextView.setSubtitle(charSequence);
        }

        @Override
        public final void setTitle(int i) {
            setTitle(this.host.context.getResources().getString(i));
        }

        @Override
        public final void setTitle(CharSequence charSequence) {
            this.host.contextView.setTitle(charSequence);
        }

        @Override
        public final void setTitleOptionalHint(boolean z) {
            this.titleOptionalHint = z;
            this.host.contextView.setTitleOptional(z);
        }
}
