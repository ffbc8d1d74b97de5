/*
 * Holds a mutable list of Base64 certificate strings tagged with an integer kind, which is fixed
 * when the list is built.
 */
package app.cert;

import java.util.ArrayList;

/**
 * Base64 certificates of one kind: 0 the masked trust anchors CertificateLoader reads, 1 the
 * plain CSCA certificates CertificateTrustStore reads. The lists ship empty; a run adds its own
 * certificates in the form their reader takes.
 */
public final class CscaCertificateList extends ArrayList<String> {
    public final int kind;

    public CscaCertificateList(int kind) {
        this.kind = kind;
    }
}
