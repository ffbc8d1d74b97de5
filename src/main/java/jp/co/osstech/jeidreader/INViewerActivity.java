/*
 * Passes "in" and 2 to ViewerActivity's constructor and adds nothing else.
 */
package jp.co.osstech.jeidreader;

/**
 * Shows what was read from the My Number card (assets/in.html).
 */
public class INViewerActivity extends ViewerActivity {
    public INViewerActivity() {
        super("in", 2);
    }
}
