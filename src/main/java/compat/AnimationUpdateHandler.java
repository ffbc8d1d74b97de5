/*
 * Animator update listener that invalidates the view's parent on each frame, so the parent redraws
 * the area the view has just left.
 */
package compat;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewParent;

/**
 * Redraws the parent of a view on every frame of the view's animation, so a view sliding over its
 * parent leaves nothing behind.
 */
public final class AnimationUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public AnimationUpdateHandler(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ViewParent parent = view.getParent();
        // A parent that is not itself a View is left alone.
        if (parent instanceof View) {
            ((View) parent).invalidate();
        }
    }
}
