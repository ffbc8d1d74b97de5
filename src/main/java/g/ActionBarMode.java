package g;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import app.cert.t_2;

import h.m_2;

import java.lang.ref.WeakReference;

/**
 * A mode shown in an ActionBarContextView, with its lifecycle and item clicks forwarded to the
 * callback.
 */
public final class ActionBarMode extends b_2 implements h.k_2 {
    public final Context context;
    public final ActionBarContextView contextView;
    public final ActionModeCallback callback;
    public final m_2 menu;
    public WeakReference customView;
    public boolean finished;

    public ActionBarMode(Context context, ActionBarContextView view, t_2 callback) {
        this.context = context;
        this.contextView = view;
        this.callback = callback;
        m_2 menuBuilder = new m_2(view.getContext());
        menuBuilder.l = 1;
        this.menu = menuBuilder;
        this.menu.e = this;
    }

    @Override
    public final void a(m_2 menu) {
        this.i();
        i.k_2 actionMenuPresenter = this.contextView.e;
        if (actionMenuPresenter != null) {
            actionMenuPresenter.l();
        }
    }

    @Override
    public final View d() {
        return this.customView != null ? (View) this.customView.get() : null;
    }

    @Override
    public final m_2 e() {
        return this.menu;
    }

    @Override
    public final MenuInflater f() {
        return new i_2(this.contextView.getContext());
    }

    @Override
    public final CharSequence g() {
        return this.contextView.getSubtitle();
    }

    @Override
    public final CharSequence h() {
        return this.contextView.getTitle();
    }

    @Override
    public final void b() {
        // finished is set before the callback runs, so any later call, including one made from
        // inside onDestroyActionMode, returns here. The callback therefore fires at most once.
        if (this.finished) {
            return;
        }
        this.finished = true;
        // 32 is AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED.
        this.contextView.sendAccessibilityEvent(32);
        this.callback.onDestroyActionMode(this);
    }

    @Override
    public final void i() {
        // Calls onCreateActionMode, not onPrepareActionMode, and ignores its result.
        this.callback.onCreateActionMode(this, this.menu);
    }

    @Override
    public final boolean j() {
        return this.contextView.s;
    }

    @Override
    public final boolean c(m_2 menu, MenuItem item) {
        return this.callback.onActionItemClicked(this, item);
    }

    @Override
    public final void k(View view) {
        this.contextView.setCustomView(view);
        // Held weakly so the mode does not keep the view alive. d() returns null once the
        // reference is collected, and a null view clears it.
        this.customView = view != null ? new WeakReference(view) : null;
    }

    @Override
    public final void l(int resId) {
        // Resolved through the constructor's context, not the view's.
        this.m(this.context.getString(resId));
    }

    @Override
    public final void m(CharSequence subtitle) {
        this.contextView.setSubtitle(subtitle);
    }

    @Override
    public final void n(int resId) {
        this.o(this.context.getString(resId));
    }

    @Override
    public final void o(CharSequence title) {
        this.contextView.setTitle(title);
    }

    @Override
    public final void p(boolean titleOptional) {
        // Kept in the inherited field c as well as pushed to the view.
        this.c = titleOptional;
        this.contextView.setTitleOptional(titleOptional);
    }
}
