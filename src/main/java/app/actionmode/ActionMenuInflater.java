/*
 * Adds no behaviour to MenuInflater; the constructor only passes the Context on.
 */
package app.actionmode;

import android.content.Context;
import android.view.MenuInflater;

/**
 * Inflates menu resources into an action mode's menu; the framework inflater does the work
 * through the Menu and MenuItem interfaces the mode's menu implements.
 */
public final class ActionMenuInflater extends MenuInflater {
    public ActionMenuInflater(Context context) {
        super(context);
    }
}
