/*
 * Passes "jpki" and 3 to ViewerActivity's constructor; all display comes from ViewerActivity.
 */
package jp.co.osstech.jeidreader;

/**
 * Shows what was read from the JPKI application (its certificates) (assets/jpki.html).
 */
public class JPKICertViewerActivity extends ViewerActivity {
    public JPKICertViewerActivity() {
        super("jpki", 3);
    }
}
