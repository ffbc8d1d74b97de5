/*
 * Groups thin static wrappers that each make one platform call: opening content for reading,
 * starting NFC reader mode, attaching animator listeners and running WebView JavaScript. Callers
 * such as ViewerWebClient reach evaluateScript only inside an API 19 check.
 */
package app.reader.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ViewPropertyAnimator;
import android.webkit.WebView;

import java.io.FileNotFoundException;

import javax.crypto.Cipher;

import compat.AnimationUpdateHandler;

public abstract class ReaderUtils {

    /**
     * Mode "r" opens the content read-only, and the null cancellation signal means the open cannot
     * be cancelled; a missing target raises FileNotFoundException.
     */
    public static ParcelFileDescriptor openReadDescriptor(ContentResolver resolver, Uri uri) throws FileNotFoundException {

        return resolver.openFileDescriptor(uri, "r", null);
    }

    public static void startNfcReader(NfcAdapter adapter, Activity activity) {

        // Enables reader mode for NFC-A only, with no callback and no extras.
        adapter.enableReaderMode(activity, null, NfcAdapter.FLAG_READER_NFC_A, null);
    }

    public static void startNfcReaderWithExtras(NfcAdapter adapter, Activity activity, NfcReaderCallback callback, Bundle readerExtras) {

        // Polls NFC-B only and skips the NDEF check, delivering each tag to the callback;
        // readerExtras can carry reader options such as a presence-check delay.
        adapter.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, readerExtras);
    }

    public static void setAnimatorUpdateListener(ViewPropertyAnimator animator, AnimationUpdateHandler listener) {

        animator.setUpdateListener(listener);
    }

    public static void evaluateScript(WebView webView, String script) {

        // Passing null as the callback discards the script's result.
        webView.evaluateJavascript(script, null);
    }

    public static void addAuthData(Cipher cipher, byte[] authTag) {

        cipher.updateAAD(authTag, 0, 1);
    }
}
