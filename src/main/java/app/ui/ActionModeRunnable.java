package app.ui;

import android.view.Gravity;
import android.view.View;

import app.cert.ChipReader;
import app.compat.ViewCompat;
import app.compat.ViewAnimationListener;

/**
 * The context-view steps of ActionBarDelegate's own modes, chosen by kind; callback is the mode's
 * ChipReader, whose holder is the delegate. Run as a Runnable, kind 0 shows a floating window's
 * popup and fades the context view in. As a listener, kind 1 ends that fade-in, and kind 2 ends
 * the fade-out of a destroyed mode: the view is hidden and emptied and the insets asked for again.
 */
public final class ActionModeRunnable extends ViewAnimationListener implements Runnable {
    public final int kind;
    public final ChipReader callback;

    public ActionModeRunnable(int kind, ChipReader callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        ActionBarDelegate delegate = (ActionBarDelegate) callback.holder;
        delegate.actionModePopup.showAtLocation(delegate.window.getDecorView(),
                Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        delegate.showContextView(callback);
    }

    @Override
    public void onAnimationEnd(View view) {
        ActionBarDelegate delegate = (ActionBarDelegate) callback.holder;
        switch (kind) {
            case 1:
                delegate.actionModeView.setAlpha(1.0f);
                break;
            default:
                delegate.actionModeView.setVisibility(View.GONE);
                if (delegate.actionModePopup != null) {
                    delegate.actionModePopup.dismiss();
                } else if (delegate.actionModeView.getParent() instanceof View) {
                    ViewCompat.requestApplyInsets((View) delegate.actionModeView.getParent());
                }
                delegate.actionModeView.killMode();
                ViewCompat.requestApplyInsets(delegate.subDecor);
                break;
        }
        delegate.fadeAnim.setListener(null);
        delegate.fadeAnim = null;
    }
}
