/*
 * A static null check; the private constructor keeps the class from being instantiated.
 */
package F;

/**
 * Argument checks.
 */
public final class Checks {
    private Checks() {
    }

    /** Throws NullPointerException when the value is null. */
    public static void check(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
