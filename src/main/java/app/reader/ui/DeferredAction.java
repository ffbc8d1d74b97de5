/*
 * Packs a small deferred UI task into one Runnable: kind picks the operation, and target is cast
 * without a check to the type that operation needs, so a mismatched pair fails with
 * ClassCastException when run. Most kinds act once, for example clearing a TextView, showing a
 * built AlertDialog, flushing fragment transactions or opening a Toolbar overflow menu. The
 * default kind drives an AutoScroller frame by frame. Each run computes a scroll delta from the
 * elapsed time and the scroller's ramp value, scrolls the ListView, and reposts itself on the
 * target view until the scroller stops.
 */
package app.reader.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import graphics.ProgressDrawable;

import widget.ExtensionHolder;
import app.widget.MenuPresenter;
import widget.StatefulView;

import scroll.AutoScroller;


public final class DeferredAction implements Runnable {
    /**
     * Selects the branch in run(); 0 to 8 are single operations, and any other value, including
     * negatives, goes to the auto-scroll branch.
     */
    public final int kind;
    /**
     * Its runtime type must match kind, since each branch casts it directly.
     */
    public final Object target;

    public DeferredAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: // 消す
                ((TextView) this.target).setText("");
                break;
            case 1: // アラートダイアログ表示
                ((AlertDialog.Builder) this.target).create().show();
                break;
            case 2:
                ComponentActivity.superOnBackPressed((ComponentActivity) this.target);
                break;
            case 3: // dialog dismissal
                DialogFragment fragment = (DialogFragment) this.target;
                // If the fragment has no dialog there is nothing to dismiss, and the fragment is
                // left untouched.
                if (fragment.dialog != null) {
                    fragment.onDismiss(fragment.dialog);
                }
                break;
            case 4:
                ((FragmentManager) this.target).executePendingTransactions();
                break;
            case 5:
                ProgressDrawable drawable = (ProgressDrawable) this.target;
                // Enabling alone does not repaint, so invalidateSelf asks for a redraw in the
                // enabled state.
                drawable.setEnabled(true);
                drawable.invalidateSelf();
                break;
            case 6:
                StatefulView view = (StatefulView) this.target;
                // Clears the view's pendingAction reference before its drawable state is
                // recomputed.
                view.pendingAction = null;
                view.drawableStateChanged();
                break;
            case 7:
                ActionMenuView menuView = ((Toolbar) this.target).menuView;
                // The toolbar may have no menu view, and the menu view may have no presenter; in
                // either case nothing is shown.
                if (menuView != null) {
                    MenuPresenter presenter = menuView.presenter;
                    if (presenter != null) {
                        presenter.showOverflowMenu();
                    }
                }
                break;
            case 8:
                ((ExtensionHolder) this.target).getClass();
                break;
            default: // auto scroll
                AutoScroller autoScroller = (AutoScroller) this.target;
                // A scroller that is not animating ends the loop here without reposting, so the
                // runnable is not run again.
                if (!autoScroller.animating) {
                    break;
                }
                // The first run after a reset restarts timing at the current animation time, with
                // stopTime -1 meaning no stop requested and the ramp starting at 0.5.
                if (autoScroller.needsReset) {
                    autoScroller.needsReset = false;
                    long time = AnimationUtils.currentAnimationTimeMillis();
                    autoScroller.scroller.startTime = time;
                    autoScroller.scroller.stopTime = -1;
                    autoScroller.scroller.lastUpdateTime = time;
                    autoScroller.scroller.rampValue = 0.5f;
                }

                // Stops once a requested stop plus the ramp-down has passed, e.g. stopTime 1000
                // and rampDownDuration 500 end it after time 1500, or when shouldAnimate() returns
                // false.
                if ((autoScroller.scroller.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > autoScroller.scroller.stopTime + autoScroller.scroller.rampDownDuration) || !autoScroller.shouldAnimate()) {
                    autoScroller.animating = false;
                    break;
                }

                // Sends one ACTION_CANCEL to the target view so any touch sequence in progress
                // there ends before scrolling takes over; the event is recycled afterwards.
                if (autoScroller.needsCancel) {
                    autoScroller.needsCancel = false;
                    long now = SystemClock.uptimeMillis();
                    MotionEvent e = MotionEvent.obtain(now, now,
                            MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    autoScroller.target.onTouchEvent(e);
                    e.recycle();
                }

                // lastUpdateTime is set by the reset step, so zero means timing never started and
                // no delta can be computed.
                if (autoScroller.scroller.lastUpdateTime == 0) {
                    throw new RuntimeException("Cannot compute scroll delta before " +
                            "calling start()");
                }

                long currentTime = AnimationUtils.currentAnimationTimeMillis();
                final float scrollValue = autoScroller.scroller.getValueAt(currentTime);
                long timePassed = currentTime - autoScroller.scroller.lastUpdateTime;
                // Storing the current time makes the next frame's delta cover only the time since
                // this frame.
                autoScroller.scroller.lastUpdateTime = currentTime;
                // Speed follows 4v - 4v² of the ramp value v and peaks at 1 when v is 0.5; e.g. v
                // 0.5, 16 ms elapsed and velocity 2 give 16 × 1 × 2 = 32 pixels, and the int cast
                // drops any fraction toward zero.
                float distance = timePassed * (scrollValue * 4.0F + -4.0F * scrollValue * scrollValue) * autoScroller.scroller.velocity;
                int delta = (int) distance;

                // scrollListBy exists from API 19; older versions emulate it by moving the first
                // visible child up by delta with setSelectionFromTop.
                if (Build.VERSION.SDK_INT >= 19) {
                    autoScroller.listView.scrollListBy(delta);
                } else {
                    int firstPosition = autoScroller.listView.getFirstVisiblePosition();
                    // With no valid first position or child there is nothing to move, so this
                    // frame does not scroll, yet the action still reposts itself.
                    if (firstPosition != ListView.INVALID_POSITION) {
                        View firstView = autoScroller.listView.getChildAt(0);
                        if (firstView != null) {
                            int newTop = firstView.getTop() - delta;

                            autoScroller.listView.setSelectionFromTop(firstPosition, newTop);
                        }
                    }
                }

                // Keep on drifting!
                if (Build.VERSION.SDK_INT >= 16) {
                    // Reposts this same runnable for the next animation frame on API 16 and above,
                    // or after one frame delay on older versions.
                    autoScroller.target.postOnAnimation(this);
                } else {
                    autoScroller.target.postDelayed(this, ValueAnimator.getFrameDelay());
                }
        }
    }

    /**
     * Builds a kind-8 action whose target is the given holder.
     */
    public DeferredAction(ExtensionHolder holder, int unusedKind) {
        this.kind = 8;
        this.target = holder;
    }
}
