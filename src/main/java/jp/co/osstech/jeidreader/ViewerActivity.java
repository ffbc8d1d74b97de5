/*
 * onCreate takes the JSON text from the starting intent and builds a JavaScript-enabled WebView
 * whose client is a ViewerWebClient for this viewer's type. It then loads the subclass's page from
 * the app assets. The json field is filled before the load starts, and handleTag deliberately
 * ignores cards.
 */
package jp.co.osstech.jeidreader;

import android.nfc.Tag;
import android.os.Bundle;
import android.webkit.WebView;

import app.reader.ui.ReaderHostActivity;
import app.reader.ui.ViewerWebClient;

/**
 * The base of the five viewers: json comes from the intent extra "json", and webView loads the
 * viewer's page from the assets; ViewerWebClient hands json to the page's render(json) once it is
 * loaded.
 */
public abstract class ViewerActivity extends ReaderHostActivity {
    public String json;
    public WebView webView;

    private final String page;
    private final int viewerType;

    /**
     * page names assets/page.html; viewerType is ViewerWebClient's (0 DL, 1 EP, 2 IN, 3 JPKI,
     * other RC).
     */
    protected ViewerActivity(String page, int viewerType) {
        this.page = page;
        this.viewerType = viewerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the intent carries no "json" extra.
        json = getIntent().getStringExtra("json");
        webView = new WebView(this);
        // Needed so that the page's render function can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ViewerWebClient(this, viewerType));
        setContentView(webView);
        webView.loadUrl("file:///android_asset/" + page + ".html");
    }

    /**
     * A viewer shows what was read: a card held to it is kept from other apps and not read.
     */
    @Override
    public void handleTag(Tag tag) {
    }
}
