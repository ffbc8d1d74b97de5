// Stand-in for androidx.appcompat.widget.ActionBarContainer (appcompat, served only as an AAR):
// a FrameLayout holding the toolbar and, over it, the action-mode context view.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The decor action bar's container; while it slides in or out it keeps touches and focus from its
 * children.
 */
public class ActionBarContainer extends FrameLayout {
    private boolean transitioning;

    /**
     * Sets no background, unlike appcompat, which draws the theme's action bar backgrounds here.
     */
    public ActionBarContainer(Context context) {
        super(context);
    }

    public void setTransitioning(boolean transitioning) {
        this.transitioning = transitioning;
        setDescendantFocusability(transitioning ? FOCUS_BLOCK_DESCENDANTS : FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return transitioning || super.onInterceptTouchEvent(event);
    }
}
