/*
 * Runs an action mode on an ActionBarContextView. Title, subtitle, custom view and the
 * title-optional flag go straight to that view. The mode owns a MenuBuilder whose callback is this
 * object, so item selection and menu mode changes come back through onMenuItemSelected and
 * onMenuModeChange. Those are handed to the ActionModeCallback given at construction, which is
 * also asked to prepare the menu on invalidate and is told once of destruction on finish. Besides
 * the weak custom-view reference, the finished flag is the only state that changes.
 */
package g;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.ActionBarContextView;

import app.actionmode.ActionMenuInflater;
import app.cert.ChipReader;
import app.menu.MenuBuilder;
import app.menu.MenuCallback;
import app.widget.MenuPresenter;

import java.lang.ref.WeakReference;

public final class ActionBarMode extends ActionMode2 implements MenuCallback {
    public final Context context;
    public final ActionBarContextView contextView;
    public final ActionModeCallback callback;
    public final MenuBuilder menu;
    /**
     * Null until setCustomView is given a non-null view; a null view sets it back to null.
     */
    public WeakReference customView;
    /**
     * Set by the first finish call and never cleared, so it guards every later call.
     */
    public boolean finished;

    public ActionBarMode(Context context, ActionBarContextView view, ChipReader callback) {
        this.context = context;
        this.contextView = view;
        this.callback = callback;
        // Built on the context view's context, not the context passed to the constructor.
        MenuBuilder menuBuilder = new MenuBuilder(view.getContext());
        menuBuilder.defaultShowAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        this.menu = menuBuilder;
        // Routes item selection and mode changes from the menu back to this mode.
        this.menu.callback = this;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menu) {
        // Lets the callback refresh its items before the overflow menu is shown.
        this.invalidate();
        MenuPresenter actionMenuPresenter = this.contextView.actionMenuPresenter;
        if (actionMenuPresenter != null) {
            actionMenuPresenter.showOverflowMenu();
        }
    }

    @Override
    public final View getCustomView() {
        return this.customView != null ? (View) this.customView.get() : null;
    }

    @Override
    public final MenuBuilder getMenu() {
        return this.menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // A new inflater is built on each call.
        return new ActionMenuInflater(this.contextView.getContext());
    }

    @Override
    public final CharSequence getSubtitle() {
        return this.contextView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return this.contextView.getTitle();
    }

    @Override
    public final void finish() {
        // A repeated finish returns here, so the callback gets onDestroyActionMode only once.
        if (this.finished) {
            return;
        }
        this.finished = true;
        // The accessibility event is sent before the callback tears the mode down.
        this.contextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        this.callback.onDestroyActionMode(this);
    }

    @Override
    public final void invalidate() {
        // The callback updates the items it made in onCreateActionMode; the result is ignored.
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public final boolean isTitleOptional() {
        return this.contextView.titleOptional;
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return this.callback.onActionItemClicked(this, item);
    }

    @Override
    public final void setCustomView(View view) {
        this.contextView.setCustomView(view);
        // Held weakly so the mode does not keep the view alive. getCustomView() returns null once the
        // reference is collected, and a null view clears it.
        this.customView = view != null ? new WeakReference(view) : null;
    }

    @Override
    public final void setSubtitle(int resId) {
        // Resolved with the constructor's context, then passed to the CharSequence overload.
        this.setSubtitle(this.context.getString(resId));
    }

    @Override
    public final void setSubtitle(CharSequence subtitle) {
        this.contextView.setSubtitle(subtitle);
    }

    @Override
    public final void setTitle(int resId) {
        // Resolved with the constructor's context, then passed to the CharSequence overload.
        this.setTitle(this.context.getString(resId));
    }

    @Override
    public final void setTitle(CharSequence title) {
        this.contextView.setTitle(title);
    }

    @Override
    public final void setTitleOptionalHint(boolean titleOptional) {
        // Kept in the inherited field titleOptionalHint as well as pushed to the view.
        this.titleOptionalHint = titleOptional;
        this.contextView.setTitleOptional(titleOptional);
    }
}
