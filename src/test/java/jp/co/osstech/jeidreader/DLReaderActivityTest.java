package jp.co.osstech.jeidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.card.ShadowStandInIsoDep;
import standin.card.StandInCard;
import standin.card.StandInTags;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class DLReaderActivityTest {
    private DLReaderActivity screen;
    private StandInCard card;

    @Before
    public void setUp() throws Exception {
        // Both NFC hardware and the NFC feature must be reported; otherwise
        // NfcAdapter.getDefaultAdapter gives no adapter to dispatch tags through.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        screen = Robolectric.buildActivity(DLReaderActivity.class).setup().get();
        card = StandInCard.load("stubs/card/samples/licence.txt");
    }

    private void hold(String pin1, String pin2) {
        screen.pin1Field.setText(pin1);
        screen.pin2Field.setText(pin2);
        shadowOf(NfcAdapter.getDefaultAdapter(screen)).dispatchTagDiscovered(StandInTags.hold(card));
    }

    private String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void readsTheLicenceIntoTheViewer() throws Exception {
        hold("1234", "5678");
        // The viewer is built from the intent the reader started and is only created, which is
        // enough for it to hold the JSON in its json field.
        DLViewerActivity viewer = Robolectric.buildActivity(DLViewerActivity.class,
                shadowOf(screen).getNextStartedActivity()).create().get();
        JSONObject json = new JSONObject(viewer.json);
        JSONArray name = json.getJSONArray("氏名");
        // The name is an array of per-character objects. The first is an external glyph sent as
        // PNG image data, and the second is an ordinary character value.
        assertEquals("image/png", name.getJSONObject(0).getString("type"));
        assertTrue(name.getJSONObject(0).getString("value").startsWith("iVBORw0KGgo"));
        assertEquals("橋", name.getJSONObject(1).getString("value"));
        assertEquals("301234567890", json.getString("免許証の番号"));
        assertEquals("東", json.getJSONArray("本籍").getJSONObject(0).getString("value"));
    }

    @Test
    public void wrongPin1ShowsTriesLeftAndClearsTheField() {
        // An empty PIN 1 is refused with a message that names PIN 1 (暗証番号1).
        hold("", "5678");
        assertTrue(dialogText().contains("暗証番号1"));
        hold("9999", "5678");
        // A wrong PIN 1 yields the tries-left message, here two tries.
        assertEquals("残り 2 回", dialogText());
        // Only the refused field is cleared; PIN 2 keeps its text, so the user retypes just PIN 1.
        assertEquals("", screen.pin1Field.getText().toString());
        assertEquals("5678", screen.pin2Field.getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
