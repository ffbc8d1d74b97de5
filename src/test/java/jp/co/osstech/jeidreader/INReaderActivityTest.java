package jp.co.osstech.jeidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import app.cert.KeyRegistry;

import java.util.HashMap;
import java.util.function.BiFunction;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.card.ShadowStandInIsoDep;
import standin.card.StandInCard;
import standin.card.StandInTags;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class INReaderActivityTest {
    /**
     * Application identifiers ending in "/", so they prefix the path string that alter receives.
     */
    private static final String INPUT = "D3921000310001010408/", FACE = "D3921000310001010402/";
    private StandInCard card;
    private INReaderActivity activity;
    /**
     * Data of the last SELECT by name and the last SELECT by file identifier. They carry over
     * between reads within one test and start empty in each new test instance.
     */
    private String df = "", ef = "";
    /** Changes the card's answer (path of the selected file, command, answer). */
    private BiFunction<String, byte[], byte[]> alter;

    @Before
    public void setUp() throws Exception {
        card = StandInCard.load("stubs/card/samples/mynumber.txt");
        card.registerTrust();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Robolectric.buildActivity(INReaderActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        card.withdrawTrust();
    }

    private JSONObject read(String pin) throws Exception {
        activity.pinField.setText(pin);
        StandInTags.take(StandInTags.hold(card));
        StandInCard held = new StandInCard() {
            @Override
            public byte[] transceive(byte[] c) {
                String cmd = Hex.toHexString(c).toUpperCase();
                // substring(10) skips the four header bytes and the one-byte length, which is 10
                // hex digits: "00A4020C020003" leaves "0003".
                if (cmd.startsWith("00A4040C")) df = cmd.substring(10);
                if (cmd.startsWith("00A4020C")) ef = cmd.substring(10);
                byte[] r = card.transceive(c);
                return alter == null ? r : alter.apply(df + "/" + ef + " " + cmd, r);
            }
        };
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(StandInTags.hold(held));
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // Null means no viewer started; the caller then reads the dialog instead.
        return viewer == null ? null : new JSONObject(viewer.getStringExtra("json"));
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void readsVerifiesAndShowsTheCard() throws Exception {
        JSONObject json = read("1234");
        assertEquals("番号 花子", json.getString("氏名"));
        assertEquals("東京都千代田区永田町1-7-1", json.getString("住所"));
        assertEquals("19800101", json.getString("生年月日"));
        assertEquals("女性", json.getString("性別"));
        assertEquals("123456789018", json.getString("個人番号"));
        assertEquals("1 verified", json.getString("券面事項入力補助APの検証"));
        assertEquals("1 verified", json.getString("券面APの検証"));
        Intent intent = new Intent(activity, INViewerActivity.class).putExtra("json", json.toString());
        assertEquals(json.toString(), Robolectric.buildActivity(INViewerActivity.class, intent).setup().get().json);
    }

    @Test
    public void refusesShortWrongAndBlockedPins() throws Exception {
        // A three-digit PIN is refused before any SELECT reaches the card, as shown by df staying
        // empty.
        assertNull(read("123"));
        assertEquals("暗証番号 (4桁) を入力してください", message());
        assertEquals("", df);
        // Each wrong PIN lowers the count shown, from 2 down to 0, and clears the field.
        for (int left = 2; left >= 0; left--) {
            assertNull(read("9999"));
            assertEquals("残り " + left + " 回", message());
            assertEquals("", activity.pinField.getText().toString());
        }
        // Once the count reaches 0, even the right PIN is refused as locked.
        assertNull(read("1234"));
        assertEquals("暗証番号がロックされています", message());
    }

    @Test
    public void signatureThatDoesNotMatchGivesResult2() throws Exception {
        alter = (at, r) -> {
            // r.length - 3 is the last data byte, just before the two status bytes of the READ
            // BINARY on file 0003. The changed data fails verification with result 2, while the
            // other application's result stays 1.
            if (at.startsWith(INPUT + "0003 00B0")) r[r.length - 3] ^= 1;
            return r;
        };
        JSONObject json = read("1234");
        assertEquals("2 data or signature not verified", json.getString("券面事項入力補助APの検証"));
        assertEquals("1 verified", json.getString("券面APの検証"));
    }

    @Test
    public void issuerKeyNotRegisteredGivesResult3() throws Exception {
        alter = (at, r) -> {
            // Changing a bit in the first block read from file 0004 of the face application leaves
            // its certificate unverified, giving result 3.
            if (at.startsWith(FACE + "0004 00B00000")) r[10] ^= 1;
            return r;
        };
        assertEquals("3 certificate not verified", read("1234").getString("券面APの検証"));
        alter = null;
        // With no issuer keys registered at all, the read stops with a dialog instead of producing
        // a result. The map is static, so the saved copy is put back in finally for later tests.
        HashMap<String, String> keys = new HashMap<>(KeyRegistry.keys);
        KeyRegistry.keys.clear();
        try {
            assertNull(read("1234"));
            assertEquals("certificate verification failed.", message());
        } finally {
            KeyRegistry.keys.putAll(keys);
        }
    }

    @Test
    public void fileRefusedWith6982IsLeftOut() throws Exception {
        // Answering 6982 to reads of file 0005 in the face application leaves that file out. The
        // face result becomes 2, while the input-support result stays 1.
        alter = (at, r) -> at.startsWith(FACE + "0005 00B0") ? new byte[] {0x69, (byte) 0x82} : r;
        JSONObject json = read("1234");
        assertEquals("1 verified", json.getString("券面事項入力補助APの検証"));
        assertEquals("2 data or signature not verified", json.getString("券面APの検証"));
    }
}
