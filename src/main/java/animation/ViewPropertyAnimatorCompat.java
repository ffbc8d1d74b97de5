/*
 * Wraps a View so its fade can be set, cancelled and observed in a chained style. Each setter acts
 * on view.animate() at once and returns the wrapper for further calls.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.compat.ViewAnimationListener;

/**
 * A view's framework property animator, reporting its end to a ViewAnimationListener with the
 * view. A view has one framework animator, so every wrapper of the same view drives the same one.
 */
public final class ViewPropertyAnimatorCompat {
    public final View view;

    public ViewPropertyAnimatorCompat(View view) {
        this.view = view;
    }

    /** Cancels whatever the view's animator runs; a running animation reports its end. */
    public void cancel() {
        view.animate().cancel();
    }

    public ViewPropertyAnimatorCompat setAlpha(float alpha) {
        // No start call is made; the framework animator begins the change on its own.
        view.animate().alpha(alpha);
        return this;
    }

    /** A null listener removes the one set before. */
    public ViewPropertyAnimatorCompat setListener(final ViewAnimationListener listener) {
        if (listener == null) {
            view.animate().setListener(null);
        } else {
            // Start, repeat and cancel callbacks are dropped; only the end reaches the listener,
            // which gets the view rather than the Animator.
            view.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onAnimationEnd(view);
                }
            });
        }
        return this;
    }
}
