// Stand-in for androidx.appcompat.widget.ActionMenuView (appcompat, served only as an AAR): a
// horizontal LinearLayout whose buttons its presenter puts in.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.widget.MenuPresenter;

/**
 * The row of a menu's action buttons and overflow button.
 */
public class ActionMenuView extends LinearLayout {
    /** The presenter that fills this view. */
    public MenuPresenter presenter;

    public ActionMenuView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }
}
