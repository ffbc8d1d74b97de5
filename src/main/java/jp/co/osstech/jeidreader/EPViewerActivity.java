package jp.co.osstech.jeidreader;

/**
 * Shows what was read from the passport (assets/ep.html).
 */
public class EPViewerActivity extends ViewerActivity {
    public EPViewerActivity() {
        super("ep", 1);
    }
}
