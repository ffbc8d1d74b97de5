/*
 * Holds one shared CscaCertificateList built with argument 0.
 */
package app.cert;

public abstract class CommandDefaults {
    public static final CscaCertificateList DEFAULT = new CscaCertificateList(0);
}
