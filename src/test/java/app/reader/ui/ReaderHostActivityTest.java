/*
 * Checks the shared base of the reader screens through `MainActivity` with shadowed NFC classes.
 * `setUp` declares NFC hardware so the activity takes its NFC path. `startInIntentMode` stores the
 * intent mode in default preferences before the activity is built, then drains the main looper so
 * any posted reading and dialogs run. The tests cover reader mode tied to the resumed state, a tag
 * taken from the launching intent, the error shown when that tag is missing, the reading and error
 * dialogs, clearing a field, and back navigation.
 */
package app.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import jp.co.osstech.jeidreader.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.card.ShadowStandInIsoDep;
import standin.card.ShadowStandInNfcAdapter;
import standin.card.StandInCard;
import standin.card.StandInTags;

/**
 * The screens' base: the tag by the saved NFC mode, the reading and error dialogs, the field clear, the back press.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInIsoDep.class, ShadowStandInNfcAdapter.class})
public class ReaderHostActivityTest {
    @Before
    public void setUp() {
        // Without the NFC system feature the activity would skip the adapter, and the reader-mode
        // checks would have nothing to observe.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private MainActivity startInIntentMode(Intent intent) {
        // `commit()` rather than `apply()` makes sure the mode is stored before `setup()` reads it
        // during creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("nfc_mode", ReaderHostActivity.NFC_MODE_INTENT).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void readerModeWhileResumed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(controller.get());
        // With no stored mode, a resumed activity is in reader mode, and pausing turns it off.
        assertTrue(shadowOf(adapter).isInReaderMode());
        controller.pause();
        assertFalse(shadowOf(adapter).isInReaderMode());
    }

    @Test
    public void intentModeTakesTagFromIntent() throws Exception {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, StandInTags.hold(StandInCard.load("stubs/card/samples/passport.txt")));
        MainActivity activity = startInIntentMode(intent);
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
        // The passport sample read from the intent shows its card type, EP, in the status view.
        assertEquals("カードの種類: EP", activity.statusView.getText().toString());
    }

    @Test
    public void intentWithoutTagShowsError() {
        startInIntentMode(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("エラー", shadowOf(dialog).getTitle().toString());
        // An NFC intent without a tag extra leads to an error dialog with this fixed message.
        assertEquals("The tag is null.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void readingErrorAndFieldClear() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showReading();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog reading = ShadowDialog.getLatestDialog();
        assertEquals("読み取り中", shadowOf(reading).getTitle().toString());
        // The reading dialog cannot be cancelled, so only `dismissReading` closes it.
        assertFalse(shadowOf(reading).isCancelable());
        activity.dismissReading();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reading.isShowing());
        activity.showError("title", "message");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("message", shadowOf(error).getMessage().toString());
        EditText field = new EditText(activity);
        field.setText("1234");
        activity.clearField(field);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void backPressFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.goBack();
        assertTrue(activity.isFinishing());
    }
}
