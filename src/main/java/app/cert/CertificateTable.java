/*
 * The private constructor blocks instances; all access goes through the static entries map.
 */
package app.cert;

import java.util.HashMap;

/**
 * Certificates by name for CertificateLoader.loadCertificate, as masked Base64 text. Ships empty;
 * a run adds its own entries.
 */
public final class CertificateTable {
    public static final HashMap<String, String> entries = new HashMap<String, String>();

    private CertificateTable() {
    }
}
