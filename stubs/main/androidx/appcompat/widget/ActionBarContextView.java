// Stand-in for androidx.appcompat.widget.ActionBarContextView (appcompat, served only as an AAR):
// a horizontal LinearLayout with a close button, the mode's titles or custom view, and the view of
// its menu.
package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.widget.MenuPresenter;

import g.ActionMode2;

/**
 * The bar an action mode shows in, drawn with the theme's action-mode background.
 */
public class ActionBarContextView extends LinearLayout {
    /** The presenter of the mode's menu. */
    public MenuPresenter actionMenuPresenter;
    /** The close button, which finishes the mode. */
    public View close;
    /** The custom view, shown where the titles go. */
    public View customView;
    /** The view of the mode's menu. */
    public ActionMenuView menuView;
    /** Whether the titles may be left out when the bar has no room for them. */
    public boolean titleOptional;
    private CharSequence title;
    private CharSequence subtitle;
    private LinearLayout titleLayout;
    private TextView titleView;
    private TextView subtitleView;
    private boolean titleLeftOut;

    public ActionBarContextView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray attributes = context.obtainStyledAttributes(
                new int[] {android.R.attr.actionModeBackground, android.R.attr.actionBarSize});
        setBackground(attributes.getDrawable(0));
        setMinimumHeight(attributes.getDimensionPixelSize(1, 0));
        attributes.recycle();
    }

    /** Shows mode: the close button finishes it, and a new menu view shows its menu. */
    public void initForMode(final ActionMode2 mode) {
        if (close == null) {
            ImageButton button = new ImageButton(getContext(), null, android.R.attr.actionModeCloseButtonStyle);
            TypedArray attributes = getContext().obtainStyledAttributes(new int[] {android.R.attr.actionModeCloseDrawable});
            button.setImageDrawable(attributes.getDrawable(0));
            attributes.recycle();
            close = button;
        }
        if (close.getParent() == null) {
            addView(close, 0);
        }
        close.setOnClickListener(v -> mode.finish());
        if (customView == null) {
            initTitle();
        }
        if (actionMenuPresenter != null) {
            actionMenuPresenter.dismissPopupMenus();
        }
        menuView = new ActionMenuView(getContext());
        actionMenuPresenter = new MenuPresenter(mode.getMenu(), menuView);
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Removes everything the last mode showed. */
    public void killMode() {
        removeAllViews();
        customView = null;
        menuView = null;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        initTitle();
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        initTitle();
    }

    public void setTitleOptional(boolean titleOptional) {
        if (titleOptional != this.titleOptional) {
            requestLayout();
        }
        this.titleOptional = titleOptional;
    }

    /** A custom view takes the titles' place; null removes it. */
    public void setCustomView(View view) {
        if (customView != null) {
            removeView(customView);
        }
        customView = view;
        if (view != null && titleLayout != null) {
            removeView(titleLayout);
            titleLayout = null;
        }
        if (view != null) {
            addView(view, titleIndex(), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        requestLayout();
    }

    /**
     * The titles fill the room between the close button and the menu; a missing subtitle is gone,
     * and with neither text the room stays empty.
     */
    private void initTitle() {
        if (titleLayout == null) {
            titleLayout = new LinearLayout(getContext());
            titleLayout.setOrientation(VERTICAL);
            titleView = new TextView(getContext());
            titleView.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionMode_Title);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            subtitleView = new TextView(getContext());
            subtitleView.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionMode_Subtitle);
            subtitleView.setSingleLine();
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            titleLayout.addView(titleView);
            titleLayout.addView(subtitleView);
        }
        titleView.setText(title);
        subtitleView.setText(subtitle);
        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasSubtitle = !TextUtils.isEmpty(subtitle);
        subtitleView.setVisibility(hasSubtitle ? VISIBLE : GONE);
        titleLayout.setVisibility(hasTitle || hasSubtitle ? VISIBLE : INVISIBLE);
        if (titleLayout.getParent() == null) {
            addView(titleLayout, titleIndex(), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** The titles and the custom view go right after the close button. */
    private int titleIndex() {
        return close != null && close.getParent() == this ? indexOfChild(close) + 1 : 0;
    }

    /** Optional titles that cannot be shown whole are left undrawn. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No check of the measure modes here, unlike appcompat, which throws IllegalStateException
        // unless the width spec is exact.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        titleLeftOut = false;
        if (titleOptional && titleLayout != null && titleLayout.getParent() == this) {
            int given = titleLayout.getMeasuredWidth();
            int height = MeasureSpec.makeMeasureSpec(titleLayout.getMeasuredHeight(), MeasureSpec.EXACTLY);
            titleLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), height);
            titleLeftOut = titleLayout.getMeasuredWidth() > given;
            titleLayout.measure(MeasureSpec.makeMeasureSpec(given, MeasureSpec.EXACTLY), height);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == titleLayout && titleLeftOut) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
