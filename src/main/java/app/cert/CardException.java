/*
 * Signals a failed card exchange and carries the card's response, plus the command that caused it
 * when one is known; both are folded into the message text.
 */
package app.cert;

import java.io.IOException;
import java.util.Locale;

import app.codec.segment.ResponseApdu;

public final class CardException extends IOException {
    public final ResponseApdu response;

    public CommandApdu cmd;

    public CardException(String msg, ResponseApdu resp) {
        super(msg);
        response = resp;
    }

    public CardException(String msg, ResponseApdu resp, CommandApdu command) {
        super(msg);
        response = resp;
        cmd = command;
    }

    /**
     * Formats with Locale.US. The CMD part appears only when cmd is set. A null response makes
     * this throw NullPointerException, because its toString is called.
     */
    @Override
    public final String getMessage() {
        ResponseApdu resp = response;
        if ( cmd != null ) {
            return String.format(Locale.US, "%s: %s CMD=%s", super.getMessage(), resp.toString(), cmd.toString());
        }
        else {
            return String.format(Locale.US, "%s: %s", super.getMessage(), resp.toString());
        }
    }
}
