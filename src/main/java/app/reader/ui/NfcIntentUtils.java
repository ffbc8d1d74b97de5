/*
 * Reads the NFC Tag extra from an intent with the typed lookup, returning null when it is absent.
 */
package app.reader.ui;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

public abstract class NfcIntentUtils {

    public static Object getTagFromIntent(Intent intent) {

        return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
    }
}
