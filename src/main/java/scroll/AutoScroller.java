/*
 * Scrolls a ListView automatically while the user's touch sits in an edge zone, working from the
 * list's own touch events. Each down or move recomputes a signed velocity from where the touch is
 * in the top or bottom fifth of the view. If the list can still scroll that way, the frame action
 * is started. Scroller holds the timing that is shared with that action: start and stop times, the
 * ramp value reached at release, and the velocity. A release either drops a start that has not run
 * yet or asks the scroller to ramp down.
 */
package scroll;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ListView;

import app.reader.ui.DeferredAction;

/**
 * Scrolls a list while a touch is held in its top or bottom fifth, faster nearer the edge, with a
 * ramp up at the start and a ramp down after release. Set it as the list's touch listener; the
 * frames are run by a DeferredAction kind 9, which stops once the list can scroll no further.
 */
public final class AutoScroller implements View.OnTouchListener {
    /**
     * The top and bottom 20% of the touched view's height.
     */
    private static final float RELATIVE_EDGE = 0.2f;
    /** The list's own height per second, in pixels per millisecond. */
    private static final float RELATIVE_VELOCITY = 1f / 1000;
    /**
     * Speed bounds in dp per second. The constructor turns them into pixels per millisecond for
     * the current density.
     */
    private static final int MIN_VELOCITY_DIPS = 315;
    private static final int MAX_VELOCITY_DIPS = 1575;

    public final ListView listView;
    public final View target;
    public final Scroller scroller = new Scroller();
    public boolean animating;
    /**
     * Set by start. If it is still true at release, the release clears animating instead of
     * ramping down.
     */
    public boolean needsReset;
    public boolean needsCancel;

    private final Interpolator edgeInterpolator = new AccelerateInterpolator();
    private final float minVelocity;
    private final float maxVelocity;
    private Runnable runnable;
    /**
     * Makes only the first start in a touch wait a tap timeout. It is reset on every down.
     */
    private boolean alreadyDelayed;

    public AutoScroller(ListView listView) {
        this.listView = listView;
        this.target = listView;
        float density = listView.getResources().getDisplayMetrics().density;
        // For example, density 2 gives 315*2 = 630 px/s, rounded to an int and divided by 1000,
        // which is 0.63 px/ms. The maximum becomes 3.15 px/ms.
        this.minVelocity = (int) (MIN_VELOCITY_DIPS * density + 0.5f) / 1000f;
        this.maxVelocity = (int) (MAX_VELOCITY_DIPS * density + 0.5f) / 1000f;
    }

    /**
     * Never consumes the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down also re-arms the first-start delay, then falls through so that the down
                // position counts at once.
                needsCancel = true;
                alreadyDelayed = false;
                // fall through
            case MotionEvent.ACTION_MOVE:
                // Recomputed on every down and move, even while animating, so moving the finger
                // changes speed or direction. Outside both edges the velocity becomes 0.
                scroller.velocity = targetVelocity(event.getY(), v.getHeight(), listView.getHeight());
                // A touch in the edge of a list that is already at that end starts nothing.
                if (!animating && shouldAnimate()) {
                    start();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (needsReset) {
                    // not started yet
                    animating = false;
                } else {
                    // The velocity is kept, and the scroller ramps down from the value it has
                    // reached now.
                    scroller.requestStop();
                }
                break;
        }
        return false;
    }

    /**
     * True while the list can still scroll the way the velocity points.
     */
    public boolean shouldAnimate() {
        // signum of 0 is 0, so a touch outside the edges never animates. A direction of -1 asks
        // whether the list can still move up.
        int direction = (int) Math.signum(scroller.velocity);
        return direction != 0 && listView.canScrollList(direction);
    }

    /**
     * The first frame waits a tap timeout, once per touch.
     */
    private void start() {
        // Created on the first start and reused for every later one.
        if (runnable == null) {
            runnable = new DeferredAction(9, this);
        }
        animating = true;
        needsReset = true;
        if (!alreadyDelayed) {
            // The first frame waits for the tap timeout. Later starts in the same touch run a
            // frame immediately.
            target.postOnAnimationDelayed(runnable, ViewConfiguration.getTapTimeout());
        } else {
            runnable.run();
        }
        alreadyDelayed = true;
    }

    /**
     * Negative towards the top edge, positive towards the bottom, zero outside both edges.
     */
    private float targetVelocity(float coordinate, float srcSize, float dstSize) {
        float edgeSize = RELATIVE_EDGE * srcSize;
        // For example, y=10 in a view 500 high gives edgeSize 100, so value = 0 - 0.9 = -0.9. The
        // interpolator squares it to 0.81, and 0.81 * 0.5 px/ms = 0.405. That is clamped up to
        // minVelocity (0.63 at density 2), and the result is -0.63.
        float value = edgeValue(srcSize - coordinate, edgeSize) - edgeValue(coordinate, edgeSize);
        if (value == 0) {
            return 0;
        }
        float interpolated = Math.signum(value) * constrain(edgeInterpolator.getInterpolation(Math.abs(value)), 0, 1);
        float velocity = RELATIVE_VELOCITY * dstSize;
        // Any touch inside an edge zone scrolls at no less than minVelocity, because a value of 0
        // has already returned above.
        float speed = constrain(Math.abs(interpolated) * velocity, minVelocity, maxVelocity);
        return interpolated > 0 ? speed : -speed;
    }

    /**
     * 1 at the edge down to 0 at the edge zone's inner side; a touch past the edge counts as at
     * the edge while scrolling.
     */
    private float edgeValue(float distance, float edgeSize) {
        // A view with zero height has no edge zone.
        if (edgeSize == 0 || distance >= edgeSize) {
            return 0;
        }
        if (distance >= 0) {
            return 1f - distance / edgeSize;
        }
        // A negative distance means the touch is outside the view. Before animating it does not
        // start a scroll; once animating it keeps full speed.
        return animating ? 1f : 0;
    }

    private static float constrain(float value, float min, float max) {
        return value > max ? max : value < min ? min : value;
    }

    /**
     * The scroll ramp: getValueAt rises from 0 to 0.5 over the ramp up, and after a stop from
     * 1 - rampValue to 1 over rampDownDuration; the frame's speed is 4v(1-v) of velocity.
     */
    public static final class Scroller {
        public static final int RAMP_UP_DURATION = 500;
        public static final int RAMP_DOWN_DURATION = 500;

        public long startTime = Long.MIN_VALUE;
        /**
         * Negative means no stop has been requested, so getValueAt stays on the ramp up.
         */
        public long stopTime = -1;
        public long lastUpdateTime;
        public float rampValue;
        public int rampDownDuration;
        /** Pixels per millisecond; negative scrolls up. */
        public float velocity;

        public float getValueAt(long currentTime) {
            if (currentTime < startTime) {
                return 0f;
            }
            if (stopTime < 0 || currentTime < stopTime) {
                // For example, 250 ms after start gives 0.5 * 250/500 = 0.25. From 500 ms on it
                // stays at 0.5.
                return 0.5f * constrain((currentTime - startTime) / (float) RAMP_UP_DURATION, 0, 1);
            }
            long elapsedSinceEnd = currentTime - stopTime;
            // For example, a stop at 0.5 with a 500 ms ramp down gives 0.5 + 0.5*0.5 = 0.75 after
            // 250 ms, and it reaches 1 at 500 ms.
            return (1 - rampValue) + rampValue * constrain(elapsedSinceEnd / (float) rampDownDuration, 0, 1);
        }

        /**
         * The ramp down lasts as long as the scroll has run, up to RAMP_DOWN_DURATION.
         */
        public void requestStop() {
            long now = AnimationUtils.currentAnimationTimeMillis();
            // For example, a stop 200 ms after start gets a 200 ms ramp down. A negative span
            // gives 0.
            rampDownDuration = (int) Math.max(0, Math.min(now - startTime, RAMP_DOWN_DURATION));
            // Read before stopTime changes, so the value comes from the ramp-up branch.
            rampValue = getValueAt(now);
            stopTime = now;
        }
    }
}
