/*
 * Unchecked Error that only passes its message to Error.
 */
package exceptions;

public final class ConfigurationError extends Error {
    public ConfigurationError(String message) {
        super(message);
    }
}
