package app.ui;

import android.view.Gravity;
import android.view.View;

import app.cert.ChipReader;
import app.compat.AnimatorCompat;
import app.compat.ViewAnimationListener;

/**
 * The context-view steps of ActionBarDelegate's own modes, chosen by kind; reader is the mode's
 * ChipReader, whose holder is the delegate. Run as a Runnable, kind 0 shows a floating window's
 * popup and fades the context view in. As a listener, kind 1 ends that fade-in, and kind 2 ends
 * the fade-out of a destroyed mode: the view is hidden and emptied and the insets asked for again.
 */
public final class ActionModeRunnable extends ViewAnimationListener implements Runnable {
    public final int kind;
    public final ChipReader reader;

    public ActionModeRunnable(int kind, ChipReader reader) {
        this.kind = kind;
        this.reader = reader;
    }

    @Override
    public void run() {
        ActionBarDelegate delegate = (ActionBarDelegate) reader.holder;
        delegate.hideAction.showAtLocation(delegate.actionBarContainer.getDecorView(),
                Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        delegate.showContextView(reader);
    }

    @Override
    public void onAnimationEnd(View view) {
        ActionBarDelegate delegate = (ActionBarDelegate) reader.holder;
        switch (kind) {
            case 1:
                delegate.showAction.setAlpha(1.0f);
                break;
            default:
                delegate.showAction.setVisibility(View.GONE);
                if (delegate.hideAction != null) {
                    delegate.hideAction.dismiss();
                } else if (delegate.showAction.getParent() instanceof View) {
                    AnimatorCompat.requestApplyInsets((View) delegate.showAction.getParent());
                }
                delegate.showAction.killMode();
                AnimatorCompat.requestApplyInsets(delegate.savedState);
                break;
        }
        delegate.compatAnimator.setListener(null);
        delegate.compatAnimator = null;
    }
}
