// Stand-in for androidx.appcompat.widget.ActionBarOverlayLayout (appcompat, served only as an
// AAR): a vertical LinearLayout with the action bar container above the content.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The decor action bar's layout: its first child is the bar, its second the content. With hide on
 * content scroll on, the content's nested scrolls first slide the bar out of view, or back.
 */
public class ActionBarOverlayLayout extends LinearLayout {
    private boolean hideOnContentScroll;

    public ActionBarOverlayLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Turning it off shows the whole bar again. */
    public void setHideOnContentScrollEnabled(boolean hideOnContentScroll) {
        if (this.hideOnContentScroll != hideOnContentScroll) {
            this.hideOnContentScroll = hideOnContentScroll;
            if (!hideOnContentScroll) {
                scrollTo(0, 0);
            }
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // While the bar can scroll away, the content is as much taller as the bar is high, so no
        // gap opens under it.
        if (hideOnContentScroll && getChildCount() == 2) {
            View bar = getChildAt(0);
            View content = getChildAt(1);
            content.measure(MeasureSpec.makeMeasureSpec(content.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(content.getMeasuredHeight() + bar.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return hideOnContentScroll && (nestedScrollAxes & SCROLL_AXIS_VERTICAL) != 0;
    }

    /**
     * Here the bar slides before the content scrolls, by scrolling this layout; in appcompat this
     * callback does nothing, and onNestedScroll offsets the bar instead.
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        int offset = Math.max(0, Math.min(getChildAt(0).getHeight(), getScrollY() + dy));
        consumed[1] = offset - getScrollY();
        scrollTo(0, offset);
    }
}
