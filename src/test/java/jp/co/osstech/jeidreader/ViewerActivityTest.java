/*
 * Opens each of the five viewer screens under Robolectric with the same JSON extra, then checks
 * the asset page each one loads and the script call made once loading ends. Robolectric's WebView
 * loads nothing, so the tests invoke the client's callbacks by hand.
 */
package jp.co.osstech.jeidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each viewer loads its page from the assets and hands its JSON to render(json); a load error is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    /**
     * The value holds an escaped quote, so the test shows how the viewer escapes JSON into a
     * JavaScript string.
     */
    private static final String JSON = "{\"name\":\"a\\\"b\"}";

    private static ViewerActivity open(Class<? extends ViewerActivity> viewer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer).putExtra("json", JSON);
        return Robolectric.buildActivity(viewer, intent).setup().get();
    }

    @Test
    public void pageRendersJson() throws Exception {
        Object[][] cases = {{INViewerActivity.class, "in"}, {JPKICertViewerActivity.class, "jpki"},
                {DLViewerActivity.class, "dl"}, {EPViewerActivity.class, "ep"}, {RCViewerActivity.class, "rc"}};
        for (Object[] c : cases) {
            ViewerActivity viewer = open((Class<? extends ViewerActivity>) c[0]);
            ShadowWebView web = shadowOf(viewer.webView);
            String url = web.getLastLoadedUrl();
            assertEquals("file:///android_asset/" + c[1] + ".html", url);
            try (InputStream page = viewer.getAssets().open(c[1] + ".html")) {
                assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<script src=\"viewer.js\">"));
            }
            // Fired by hand because the shadow WebView never finishes a page by itself; the render
            // call is expected from this callback.
            web.getWebViewClient().onPageFinished(viewer.webView, url);
            // Trace: {"name":"a\"b"} is passed as a quoted string literal, so each quote gains a
            // backslash and the existing backslash is doubled.
            assertEquals("render(\"{\\\"name\\\":\\\"a\\\\\\\"b\\\"}\")", web.getLastEvaluatedJavascript());
        }
    }

    @Test
    public void loadErrorIsReported() {
        ViewerActivity viewer = open(EPViewerActivity.class);
        shadowOf(viewer.webView).getWebViewClient().onReceivedError(viewer.webView, null, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        // WebViewClient.ERROR_CONNECT is -6; the handler logs the code and the description under
        // the WebErrorHandler tag.
        assertEquals("load error -6: net::ERR_CONNECTION_REFUSED", ShadowLog.getLogsForTag("WebErrorHandler").get(0).msg);
    }
}
