/*
 * Defines everything an action mode must offer so that ActionModeWrapper can forward each
 * framework call: text, a custom view, menu access and lifecycle. The title-optional hint is a
 * plain public field that the wrapper reads directly. setTitleOptionalHint is left to subclasses,
 * so whether that field is updated depends on them.
 */
package g;

import android.view.MenuInflater;
import android.view.View;

import app.menu.MenuBuilder;

/**
 * An action mode of the app's own action bars: ActionModeImpl in the decor action bar,
 * ActionBarMode on a context view of its own. The framework sees one through ActionModeWrapper.
 */
public abstract class ActionMode2 {
    /** The hint that the title may be left out. */
    public boolean titleOptionalHint;

    public abstract void finish();

    public abstract View getCustomView();

    public abstract MenuBuilder getMenu();

    public abstract MenuInflater getMenuInflater();

    public abstract CharSequence getSubtitle();

    public abstract CharSequence getTitle();

    /** Has the callback prepare the menu again. */
    public abstract void invalidate();

    public abstract boolean isTitleOptional();

    public abstract void setCustomView(View view);

    /**
     * The resource-id overloads sit beside the text ones, so the wrapper can pass the framework's
     * int form through unchanged.
     */
    public abstract void setSubtitle(int resId);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setTitle(int resId);

    public abstract void setTitle(CharSequence title);

    public abstract void setTitleOptionalHint(boolean titleOptional);
}
