// Stand-in for androidx.appcompat.widget.Toolbar (appcompat, served only as an AAR): the decor
// action bar's bar, a LinearLayout with a title TextView and the ActionMenuView menuView.
package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.menu.MenuBuilder;
import app.widget.MenuPresenter;

/**
 * A bar of the theme's action bar height with a title and the toolbar's menu.
 */
public class Toolbar extends LinearLayout {
    /** The menu view; its presenter shows the toolbar's menu. */
    public ActionMenuView menuView;
    private final TextView titleView;

    public Toolbar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        setMinimumHeight(attributes.getDimensionPixelSize(0, 0));
        attributes.recycle();
        titleView = new TextView(context);
        titleView.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        menuView = new ActionMenuView(context);
        new MenuPresenter(new MenuBuilder(context), menuView);
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * An empty title keeps its TextView here, unlike appcompat, which removes the title view when
     * the title is empty.
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
