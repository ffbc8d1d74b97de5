/*
 * Opens rc.html with viewer type 4, which falls into ViewerWebClient's RC case.
 */
package jp.co.osstech.jeidreader;

/**
 * Shows what was read from the residence card (assets/rc.html).
 */
public class RCViewerActivity extends ViewerActivity {
    public RCViewerActivity() {
        super("rc", 4);
    }
}
