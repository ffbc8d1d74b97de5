/*
 * Feeds a viewer page its data once the page loads. After each load finishes, the host activity is
 * cast to the viewer class chosen by viewerType, and its json text is passed to the page's render
 * function as a quoted JavaScript string, which the page must parse itself. On API 19 and above
 * the script runs through evaluateJavascript, while older versions load it as a javascript: URL.
 * Load errors go to WebErrorHandler whatever the viewer type.
 */
package app.reader.ui;

import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.osstech.jeidreader.DLViewerActivity;
import jp.co.osstech.jeidreader.EPViewerActivity;
import jp.co.osstech.jeidreader.INViewerActivity;
import jp.co.osstech.jeidreader.JPKICertViewerActivity;
import jp.co.osstech.jeidreader.RCViewerActivity;

import org.json.JSONObject;

import support.WebErrorHandler;

public final class ViewerWebClient extends WebViewClient {
    /**
     * Chooses the host cast in onPageFinished, so the host passed in must be that exact activity
     * class or the cast throws.
     */
    public final int viewerType; // 0: DL, 1: EP, 2: IN, 3: JPKI, other: RC
    public final ReaderHostActivity host;

    public ViewerWebClient(ReaderHostActivity host, int viewerType) {
        this.viewerType = viewerType;
        this.host = host;
    }

    /**
     * Runs after every finished page load, so render is called again on each reload or navigation.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        String script;
        switch (this.viewerType) {
            case 0:
                DLViewerActivity instance0 = (DLViewerActivity) this.host;
                // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes
                // and control characters, so json {"a":1} becomes the call render("{\"a\":1}").
                script = "render(" + JSONObject.quote(instance0.json) + ")";
                WebView target0 = instance0.webView;
                // evaluateJavascript exists from API 19; earlier WebViews run the same script by
                // loading a javascript: URL, which returns no result.
                if (Build.VERSION.SDK_INT >= 19) {
                    ReaderUtils.evaluateScript(target0, script);
                } else {
                    target0.loadUrl("javascript:" + script);
                }
                break;

            case 1:
                EPViewerActivity instance1 = (EPViewerActivity) this.host;
                script = "render(" + JSONObject.quote(instance1.json) + ")";
                WebView target1 = instance1.webView;
                if (Build.VERSION.SDK_INT >= 19) {
                    ReaderUtils.evaluateScript(target1, script);
                } else {
                    target1.loadUrl("javascript:" + script);
                }
                break;

            case 2:
                INViewerActivity instance2 = (INViewerActivity) this.host;
                script = "render(" + JSONObject.quote(instance2.json) + ")";
                WebView target2 = instance2.webView;
                if (Build.VERSION.SDK_INT >= 19) {
                    ReaderUtils.evaluateScript(target2, script);
                } else {
                    target2.loadUrl("javascript:" + script);
                }
                break;

            case 3: // JPKI
                JPKICertViewerActivity instance3 = (JPKICertViewerActivity) this.host;
                script = "render(" + JSONObject.quote(instance3.json) + ")";
                WebView target3 = instance3.webView;
                if (Build.VERSION.SDK_INT >= 19) {
                    ReaderUtils.evaluateScript(target3, script);
                } else {
                    target3.loadUrl("javascript:" + script);
                }
                break;

            // Any viewerType other than 0 to 3 lands here, so the host must be an
            // RCViewerActivity.
            default:
                RCViewerActivity instance4 = (RCViewerActivity) this.host;
                script = "render(" + JSONObject.quote(instance4.json) + ")";
                WebView target4 = instance4.webView;
                if (Build.VERSION.SDK_INT >= 19) {
                    ReaderUtils.evaluateScript(target4, script);
                } else {
                    target4.loadUrl("javascript:" + script);
                }
                break;
        }
    }


    /**
     * This WebResourceError overload is only called on API 23 and above; every branch passes the
     * error to WebErrorHandler the same way.
     */
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (this.viewerType) {
            case 0:
                WebErrorHandler.handle(error);
                break;

            case 1:
                WebErrorHandler.handle(error);
                break;

            case 2:
                WebErrorHandler.handle(error);
                break;

            case 3:
                WebErrorHandler.handle(error);
                break;

            default:
                WebErrorHandler.handle(error);
                break;
        }
    }
}
