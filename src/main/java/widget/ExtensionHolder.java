/*
 * Applies a typeface from a loader to a text view on the main thread. The view is held only
 * weakly, so a pending load does not keep it alive. A failure report is posted as a
 * DeferredAction.
 */
package widget;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import app.reader.ui.DeferredAction;

import java.lang.ref.WeakReference;

/**
 * Receives a font loaded for a text view and sets it there in the given style. Loaders may report
 * from any thread; both reports are posted to the main thread.
 */
public final class ExtensionHolder {
    public final WeakReference<TextView> textView;
    public final int style;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ExtensionHolder(TextView textView, int style) {
        // If the view is collected before the font arrives, the result is dropped.
        this.textView = new WeakReference<>(textView);
        this.style = style;
    }

    public void onLoaded(Typeface typeface) {
        // Posted even when called on the main thread, so setTypeface always runs later and never
        // inside this call.
        handler.post(() -> {
            TextView view = textView.get();
            if (view != null) {
                view.setTypeface(typeface, style);
            }
        });
    }

    /**
     * The text view keeps the typeface it has; the reason is not used.
     */
    public void onFailed(int reason) {
        handler.post(new DeferredAction(this, reason));
    }
}
