package app.codec.segment;

import java.io.IOException;

/**
 * Raised when an exception occurs on a marker
 */
@SuppressWarnings("serial")
public final class MarkerException extends IOException {
    /**
     * Constructor.
     * 
     * @param message the message
     */
    public MarkerException(String message) {
        // As an IOException this is checked and reaches any IOException handler.
        super(message);
    }
}
