/*
 * Writes a failed page load's error code and description to the error log, under the tag
 * "WebErrorHandler".
 */
package support;

import android.util.Log;
import android.webkit.WebResourceError;

/**
 * Reports a viewer page's load error to the log.
 */
public final class WebErrorHandler {
    private WebErrorHandler() {
    }

    public static void handle(WebResourceError error) {
        Log.e("WebErrorHandler", "load error " + error.getErrorCode() + ": " + error.getDescription());
    }
}
