/*
 * Holds a flag that a dialog's confirm button sets, so another thread can see that it was pressed.
 */
package app.reader.ui;

/**
 * The answer of a dialog button that only confirms: done is set once the button is clicked.
 */
public final class CommandApdu {
    /**
     * Volatile, so a thread that reads done without taking a lock sees the click.
     */
    public volatile boolean done;
}
