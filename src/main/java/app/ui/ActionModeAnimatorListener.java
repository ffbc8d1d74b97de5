/*
 * Reacts to the end of an action-bar animation on a DecorActionBar, picking its cleanup by the
 * mode fixed at construction. Mode 0 finishes a hide: it resets translations, hides the container
 * and runs any destroy callback that ActionModeImpl.finish deferred while hiddenByApp was set. Any
 * other mode only clears the running animation and lays out the container again.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import g.ActionModeCallback;
import app.compat.ViewCompat;
import app.compat.ViewAnimationListener;

public final class ActionModeAnimatorListener extends ViewAnimationListener {
    public final int mode;
    public final DecorActionBar owner;

    public ActionModeAnimatorListener(DecorActionBar owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onAnimationEnd(View view) {
        switch (mode) {
            case 0:
                DecorActionBar actionBar = this.owner;
                if (actionBar.contentAnimationsEnabled && actionBar.contentView != null) {
                    actionBar.contentView.setTranslationY(0.0f);
                    actionBar.containerView.setTranslationY(0.0f);
                }
                actionBar.containerView.setVisibility(View.GONE);
                actionBar.containerView.setTransitioning(false);
                actionBar.currentAnimation = null;
                // The deferred pair is cleared after the call so a later hide end does not run the
                // same destroy callback again.
                ActionModeCallback actionModeCallback = actionBar.deferredCallback;
                if (actionModeCallback != null) {
                    actionModeCallback.onDestroyActionMode(actionBar.deferredMode);
                    actionBar.deferredMode = null;
                    actionBar.deferredCallback = null;
                }
                ActionBarOverlayLayout actionBarOverlayLayout = actionBar.overlayLayout;
                if (actionBarOverlayLayout != null) {
                    ViewCompat.requestApplyInsets(actionBarOverlayLayout);
                    break;
                }
                break;
            default:
                DecorActionBar host = this.owner;
                host.currentAnimation = null;
                host.containerView.requestLayout();
                break;
        }
    }
}
