/*
 * Stand-in for the phone's NFC controller: Robolectric's ShadowNfcAdapter, with reader mode
 * taking no callback as a device does, since no NFC hardware exists here.
 */
package standin.card;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * A device lets reader mode be enabled without a callback (a tag then reaches no one);
 * Robolectric's shadow refuses it. Register with {@code @Config(shadows = ShadowStandInNfcAdapter.class)}.
 */
@Implements(NfcAdapter.class)
public class ShadowStandInNfcAdapter extends ShadowNfcAdapter {
	@Implementation
	@Override
	protected void enableReaderMode(Activity activity, NfcAdapter.ReaderCallback callback, int flags, Bundle extras) {
		if (callback == null) {
			// Unlike a device, which keeps reader mode on with no one to take tags, a null
			// callback here turns reader mode off, so the shadow reports it as not enabled.
			disableReaderMode(activity);
		} else {
			super.enableReaderMode(activity, callback, flags, extras);
		}
	}
}
