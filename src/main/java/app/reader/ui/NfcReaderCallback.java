/*
 * Adapts NFC reader-mode callbacks to the host activity by handing each discovered tag to its
 * handleTag method.
 */
package app.reader.ui;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

public final class NfcReaderCallback implements NfcAdapter.ReaderCallback {

    public final ReaderHostActivity reader;

    public NfcReaderCallback(ReaderHostActivity reader) {

        this.reader = reader;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        reader.handleTag(tag);
    }
}
