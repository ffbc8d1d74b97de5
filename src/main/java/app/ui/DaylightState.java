package app.ui;

/**
 * The day or night state a kind 0 TaggedHolder keeps beside its context and location manager:
 * whether it is night, and when (in milliseconds since the epoch) that is next to be worked out.
 */
public final class DaylightState {
    public boolean isNight;
    public long nextUpdate;
}
