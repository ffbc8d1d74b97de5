/*
 * Adapts an ActionMode2 to android.view.ActionMode by passing each call straight to the wrapped
 * mode, so the framework callback and the window drive the app's own action bar. Title, subtitle
 * and custom view are read back from the wrapped mode, never stored here. The context serves only
 * to build a MenuWrapper around the mode's MenuBuilder whenever the menu is asked for.
 */
package g;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import app.menu.wrapper.MenuWrapper;

/**
 * One of the app's action modes as the framework ActionMode its framework callback and the window
 * see; every call goes to actionMode.
 */
public final class ActionModeWrapper extends ActionMode {
    /**
     * Used only by getMenu, to build menu wrappers.
     */
    public final Context context;
    public final ActionMode2 actionMode;

    public ActionModeWrapper(Context context, ActionMode2 actionMode) {
        this.context = context;
        this.actionMode = actionMode;
    }

    @Override
    public void setTitle(CharSequence title) {
        actionMode.setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        // The resource id is passed through as is; the wrapped mode resolves it.
        actionMode.setTitle(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        actionMode.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int resId) {
        actionMode.setSubtitle(resId);
    }

    @Override
    public void setCustomView(View view) {
        actionMode.setCustomView(view);
    }

    @Override
    public void invalidate() {
        actionMode.invalidate();
    }

    @Override
    public void finish() {
        // The wrapper keeps no ended flag of its own, so later calls still reach the wrapped mode.
        actionMode.finish();
    }

    /** A new wrapper over the mode's menu each time. */
    @Override
    public Menu getMenu() {
        // Menus from two calls are distinct objects, so a caller comparing them by identity sees
        // them as different.
        return new MenuWrapper(context, actionMode.getMenu());
    }

    @Override
    public CharSequence getTitle() {
        return actionMode.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return actionMode.getSubtitle();
    }

    @Override
    public View getCustomView() {
        return actionMode.getCustomView();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return actionMode.getMenuInflater();
    }

    @Override
    public void setTitleOptionalHint(boolean titleOptional) {
        actionMode.setTitleOptionalHint(titleOptional);
    }

    @Override
    public boolean getTitleOptionalHint() {
        // Reads the field directly rather than calling a method, so the result is only as current
        // as the subclass keeps titleOptionalHint.
        return actionMode.titleOptionalHint;
    }

    @Override
    public boolean isTitleOptional() {
        return actionMode.isTitleOptional();
    }
}
