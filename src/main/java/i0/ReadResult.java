package i0;

import app.cert.DataStore;

/**
 * The files read from a residence card, stored under their selected paths.
 */
public final class ReadResult extends DataStore {
}
