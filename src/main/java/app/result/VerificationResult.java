/*
 * Wraps a signature-check outcome code and maps it to a readable message for logs or display.
 */
package app.result;

/**
 * The outcome of a signature check: 1 verified, 2 the data or its signature fails, 3 the
 * signing certificate fails.
 */
public class VerificationResult {
    public final int code;

    public VerificationResult(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Any other code falls through to the default. For example, 0 gives "unknown result 0".
        switch (this.code) {
            case 1:
                return "verified";
            case 2:
                return "data or signature not verified";
            case 3:
                return "certificate not verified";
            default:
                return "unknown result " + this.code;
        }
    }
}
