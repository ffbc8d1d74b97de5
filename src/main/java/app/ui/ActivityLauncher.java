package app.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts activities for a result, with no launch options.
 */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /**
     * A negative requestCode means no result comes back, as with startActivity.
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode, null);
    }
}
