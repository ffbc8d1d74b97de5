/*
 * Offers one shared, mutable static map from key ID text to encoded key text; the private
 * constructor means there are never instances.
 */
package app.cert;

import java.util.HashMap;

/**
 * Issuer public keys by key ID (upper-case hex) for CertificateBundle.verifySignature, as masked
 * Base64 text of the X.509 key. Ships empty; a run adds its own keys.
 */
public final class KeyRegistry {
    public static final HashMap<String, String> keys = new HashMap<String, String>();

    private KeyRegistry() {
    }
}
