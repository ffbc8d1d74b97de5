/*
 * Passes "dl" and 0 to ViewerActivity's constructor and adds nothing else.
 */
package jp.co.osstech.jeidreader;

/**
 * Shows what was read from the driver's licence (assets/dl.html).
 */
public class DLViewerActivity extends ViewerActivity {
    public DLViewerActivity() {
        super("dl", 0);
    }
}
