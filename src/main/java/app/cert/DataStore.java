/*
 * Keeps named binary entries in a LinkedHashMap and can run SHA-256 over them. get and putFile go
 * straight to the map without copying, so callers share the stored arrays. finish feeds every
 * value into the digest in sorted-name order.
 */
package app.cert;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Named byte arrays kept in insertion order. putFile on an existing name replaces its value without
 * moving it.
 */
public abstract class DataStore {

    static {
        new BouncyCastleProvider();
    }

    public final LinkedHashMap<String, byte[]> entries;

    public DataStore() {
        this.entries = new LinkedHashMap<String, byte[]>();
    }

    public final byte[] get(String name) {
        return entries.get(name);
    }

    public final void putFile(String name, byte[] value) {
        entries.put(name, value);
    }

    public final void finish() {
        try {
            MessageDigest md;

            try {
                md = MessageDigest.getInstance("SHA-256");
            } catch (Exception e) {
                throw new IOException(e);
            }

            LinkedHashMap<String, byte[]> dgMap = this.entries;
            try {
                // The names are sorted before hashing, so the digest input is the values in name
                // order, whatever order they were inserted in.
                Object[] keys = dgMap.keySet().toArray();
                Arrays.sort(keys);
                int count = keys.length;

                for(int i = 0; i < count; ++i) {
                    Object key = keys[i];
                    // A null value makes update throw. Like a missing SHA-256 implementation, that
                    // failure is wrapped in IOException and rethrown unchecked through
                    // sneakyThrow.
                    md.update(dgMap.get(key));
                }

                md.digest();
            } catch (Exception e) {
                throw new IOException(e);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
