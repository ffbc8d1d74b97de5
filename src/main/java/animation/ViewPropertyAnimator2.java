package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.compat.ViewAnimationListener;

/**
 * A view's framework property animator, reporting its end to a ViewAnimationListener with the
 * view. A view has one framework animator, so every wrapper of the same view drives the same one.
 */
public final class ViewPropertyAnimator2 {
    public final View view;

    public ViewPropertyAnimator2(View view) {
        this.view = view;
    }

    /** Cancels whatever the view's animator runs; a running animation reports its end. */
    public void cancel() {
        view.animate().cancel();
    }

    public ViewPropertyAnimator2 setAlpha(float alpha) {
        view.animate().alpha(alpha);
        return this;
    }

    /** A null listener removes the one set before. */
    public ViewPropertyAnimator2 setListener(final ViewAnimationListener listener) {
        if (listener == null) {
            view.animate().setListener(null);
        } else {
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
