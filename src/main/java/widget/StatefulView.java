/*
 * Holds back drawable state refreshes after a hover exit. The exit posts pendingAction, and while
 * it is set drawableStateChanged skips the refresh. A touch event removes the posted action and
 * clears it before the list handles the touch.
 */
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import app.reader.ui.DeferredAction;

/**
 * A list that holds back drawable state updates after a hover exit, which may be a touch
 * beginning: they wait for the next frame (pendingAction, a DeferredAction kind 6) or the next
 * touch, whichever comes first.
 */
public class StatefulView extends ListView {
    public Runnable pendingAction;

    public StatefulView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void drawableStateChanged() {
        // While an action is pending, state changes are dropped here rather than queued.
        if (pendingAction != null) {
            return;
        }
        super.drawableStateChanged();
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // One action per pending period: later exits post nothing until the action is cleared.
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT && pendingAction == null) {
            pendingAction = new DeferredAction(6, this);
            post(pendingAction);
        }
        return super.onHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pendingAction != null) {
            removeCallbacks(pendingAction);
            // Cleared before super, so state changes during touch handling refresh normally.
            pendingAction = null;
        }
        return super.onTouchEvent(event);
    }
}
