/*
 * Tests the launcher. Its layout shows a button per card reader, and its options menu opens a
 * version dialog and an NFC-mode dialog. Holding each sample card shows its type in statusView and
 * starts that card's reader activity. openMenu builds a RoboMenu, lets the activity fill and
 * select it, then idles the main looper so the dialog exists before it is fetched.
 */
package jp.co.osstech.jeidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.reader.ui.ReaderHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.card.ShadowStandInIsoDep;
import standin.card.StandInCard;
import standin.card.StandInTags;

/**
 * The launcher activity: its screen, its menu's dialogs, and a card held to it opening its reader screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * index is the item's position in the filled menu: 0 opens the version dialog and 1 opens the
     * NFC mode dialog.
     */
    private AlertDialog openMenu(int index) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(index));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void hold(StandInCard card) {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(StandInTags.hold(card));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsReaderButtons() {
        // The form is the first child of the content view. The button is found by its text,
        // compared with contentEquals because getText returns a CharSequence.
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        boolean shown = false;
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof Button && "マイナンバーカード".contentEquals(((Button) child).getText())
                    && child.getVisibility() == View.VISIBLE) {
                shown = true;
            }
        }
        assertTrue(shown);
    }

    @Test
    public void menuShowsVersionDialog() {
        AlertDialog dialog = openMenu(0);
        assertEquals("1.0.44", ((TextView) dialog.findViewById(R.id.versionTextView)).getText().toString());
        assertEquals("20240807-full", ((TextView) dialog.findViewById(R.id.commitTextView)).getText().toString());
    }

    @Test
    public void nfcModeDialogSavesChoiceAndRestarts() {
        AlertDialog dialog = openMenu(1);
        // NFC_MODE_INTENT also serves as that choice's position in the dialog's list.
        shadowOf(dialog).clickOnItem(ReaderHostActivity.NFC_MODE_INTENT);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReaderHostActivity.NFC_MODE_INTENT, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("nfc_mode", ReaderHostActivity.NFC_MODE_READER));
        // The saved choice takes effect by finishing the activity and starting MainActivity again.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void heldCardOpensItsReaderScreen() throws Exception {
        // Each row holds the sample file, the type code shown in the status text, and the reader
        // activity in MainActivity's package.
        String[][] cases = {{"mynumber", "IN", "INReaderActivity"}, {"licence", "DL", "DLReaderActivity"},
                {"passport", "EP", "EPReaderActivity"}, {"residence", "RC", "RCReaderActivity"}};
        for (String[] c : cases) {
            hold(StandInCard.load("stubs/card/samples/" + c[0] + ".txt"));
            assertEquals("カードの種類: " + c[1], activity.statusView.getText().toString());
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own card started.
            assertEquals(MainActivity.class.getPackage().getName() + "." + c[2],
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void unknownCardSaysSo() {
        hold(new StandInCard() {
        });
        assertEquals("カードの種類: UNKNOWN", activity.statusView.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("このカードには対応していません (UNKNOWN)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
