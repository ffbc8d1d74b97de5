/*
 * Declares a single callback that a subclass overrides to react when an animation on a view
 * finishes.
 */
package app.compat;

import android.view.View;

/**
 * Told when a view's property animation ends, whether it ran out or was cancelled; the view is
 * null when the change was applied without animating.
 */
public abstract class ViewAnimationListener {
    public abstract void onAnimationEnd(View view);
}
