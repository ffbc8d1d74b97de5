package app.ui;

import android.app.Activity;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ActionBarContextView;

import animation.ViewPropertyAnimatorCompat;

import app.cert.ChipReader;
import app.compat.ViewCompat;
import app.verify.CertificateBundle;

import g.ActionBarMode;
import g.ActionMode2;

/**
 * Runs an activity's primary action modes in the app's own action bars. The framework callback is
 * wrapped in a CertificateBundle (kind 1) and that in a ChipReader (kind 1). The mode shows in the
 * decor action bar when setContentView put one in the window, otherwise as an ActionBarMode in a
 * context view of the delegate's own over the content, or in a popup over a floating window. The
 * framework gets the mode's ActionModeWrapper.
 */
public final class ActionBarDelegate {
    public final Activity activity;
    /** The activity's window. */
    public final Window window;
    /** The view holding the content and the bars; its insets are asked for again as modes come and go. */
    public ViewGroup subDecor;
    public DecorActionBar decorActionBar;
    public ActionMode2 activeActionMode;
    /** The context view of the modes outside the decor action bar. */
    public ActionBarContextView actionModeView;
    /** The popup the context view shows in over a floating window. */
    public PopupWindow actionModePopup;
    /** Shows actionModePopup; posted to the decor view. */
    public Runnable showActionModePopup;
    /** The context view's running fade. */
    public ViewPropertyAnimatorCompat fadeAnim;

    public ActionBarDelegate(Activity activity) {
        this.activity = activity;
        this.window = activity.getWindow();
    }

    /**
     * Makes view the window's content, under a decor action bar with the activity's title. The
     * window's own title bar is dropped, so this has to come before the window has content.
     */
    public void setContentView(View view) {
        window.requestFeature(Window.FEATURE_NO_TITLE);
        decorActionBar = new DecorActionBar(activity, view, activity.getTitle());
        subDecor = decorActionBar.overlayLayout;
        window.setContentView(subDecor);
    }

    /**
     * For Activity.onWindowStartingActionMode with a primary mode: finishes the current mode and
     * starts one for callback. Returns null when the callback declines.
     */
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        CertificateBundle wrapped = new CertificateBundle(activity, callback);
        ActionMode2 mode = startActionMode(wrapped);
        return mode != null ? wrapped.wrapperFor(mode) : null;
    }

    private ActionMode2 startActionMode(CertificateBundle callback) {
        if (activeActionMode != null) {
            activeActionMode.finish();
        }
        ChipReader wrapped = new ChipReader(this, callback);
        activeActionMode = decorActionBar != null ? decorActionBar.startActionMode(wrapped) : startContextViewMode(wrapped);
        return activeActionMode;
    }

    /**
     * Starts callback's mode in the delegate's context view, made on first use: added over the
     * window's content, or put in a popup when the window floats.
     */
    private ActionMode2 startContextViewMode(ChipReader callback) {
        // A fade-out still running ends now, so it cannot empty the view after the new mode fills it.
        if (fadeAnim != null) {
            fadeAnim.cancel();
        }
        if (actionModeView == null) {
            actionModeView = new ActionBarContextView(activity);
            actionModeView.setVisibility(View.GONE);
            if (window.isFloating()) {
                actionModePopup = new PopupWindow(activity);
                actionModePopup.setContentView(actionModeView);
                actionModePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                actionModePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                showActionModePopup = new ActionModeRunnable(0, callback);
            } else {
                window.addContentView(actionModeView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        if (subDecor == null) {
            subDecor = window.findViewById(android.R.id.content);
        }
        actionModeView.killMode();
        ActionBarMode mode = new ActionBarMode(actionModeView.getContext(), actionModeView, callback);
        if (!callback.onCreateActionMode(mode, mode.getMenu())) {
            return null;
        }
        mode.invalidate();
        actionModeView.initForMode(mode);
        if (actionModePopup != null) {
            window.getDecorView().post(showActionModePopup);
        } else {
            showContextView(callback);
        }
        return mode;
    }

    /** Shows the context view, fading it in once the content has been laid out. */
    public void showContextView(ChipReader callback) {
        if (fadeAnim != null) {
            fadeAnim.cancel();
        }
        actionModeView.setVisibility(View.VISIBLE);
        if (subDecor.isLaidOut()) {
            actionModeView.setAlpha(0.0f);
            fadeAnim = ViewCompat.animate(actionModeView).setAlpha(1.0f).setListener(new ActionModeRunnable(1, callback));
        } else {
            actionModeView.setAlpha(1.0f);
            if (actionModeView.getParent() instanceof View) {
                ViewCompat.requestApplyInsets((View) actionModeView.getParent());
            }
        }
    }
}
