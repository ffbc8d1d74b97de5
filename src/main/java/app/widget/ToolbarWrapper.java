package app.widget;

import androidx.appcompat.widget.Toolbar;

/**
 * The decor action bar's hold on its toolbar, which shows the window's title.
 */
public final class ToolbarWrapper {
    public final Toolbar toolbar;

    public ToolbarWrapper(Toolbar toolbar, CharSequence title) {
        this.toolbar = toolbar;
        toolbar.setTitle(title);
    }
}
