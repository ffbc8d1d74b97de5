/*
 * Groups static view helpers. Two pass straight to the framework View, and animate wraps the view
 * in a new ViewPropertyAnimatorCompat on every call. saveAttributeData only acts where the SDK
 * level allows it.
 */
package app.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import animation.ViewPropertyAnimatorCompat;

/**
 * View helpers that hand their work to the framework view.
 */
public final class ViewCompat {
    private ViewCompat() {
    }

    /** Asks for the window insets to be dispatched to view again. */
    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }

    public static ViewPropertyAnimatorCompat animate(View view) {
        return new ViewPropertyAnimatorCompat(view);
    }

    /**
     * Keeps the attributes a view was styled from for the layout inspector; the framework offers
     * this from API 29.
     */
    public static void saveAttributeData(View view, Context context, int[] styleable, AttributeSet attrs,
            TypedArray typedArray, int defStyleAttr) {
        // Below API 29 the call is skipped and nothing is kept; the trailing 0 is the default
        // style resource.
        if (Build.VERSION.SDK_INT >= 29) {
            view.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, 0);
        }
    }
}
