package jp.co.osstech.jeidreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import androidx.savedstate.SavedStateRegistry;

import app.cert.CardChannel;
import app.cert.PasswordKeySource;

import i0.ReadResult;

import java.nio.file.Files;
import java.nio.file.Paths;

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
public class RCReaderActivityTest {
    /**
     * Files.readAllBytes resolves this path against the working directory, so the tests that
     * rewrite the sample must run from the folder that holds stubs.
     */
    private static final String SAMPLE = "stubs/card/samples/residence.txt";
    /**
     * The card number that unlocks the sample card; read also uses it as the password key.
     */
    private static final String NUMBER = "AB12345678CD";
    private RCReaderActivity screen;
    private StandInCard card;

    @Before
    public void setUp() throws Exception {
        // Without the NFC system feature Robolectric gives no default NfcAdapter, and hold could
        // not dispatch a tag.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // setup() runs create, start and resume, so the screen is ready for a tag; tests call this
        // again midway to get a fresh screen.
        screen = Robolectric.buildActivity(RCReaderActivity.class).setup().get();
        card = StandInCard.load(SAMPLE);
    }

    private String hold(StandInCard held, String number) {
        screen.cardNumberField.setText(number);
        // The tag goes through the adapter's dispatch, as when a card is tapped, so the screen's
        // own tag handling runs.
        shadowOf(NfcAdapter.getDefaultAdapter(screen)).dispatchTagDiscovered(StandInTags.hold(held));
        // Idling the main looper runs whatever the tag handling posted, so the outcome is settled
        // before the started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the read failed and no viewer was started; the intent is taken off the queue,
        // so each hold sees only its own.
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        return viewer == null ? null : Robolectric.buildActivity(RCViewerActivity.class, viewer).setup().get().json;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Runs the reader without the screen: connect, authenticate with NUMBER, then read, in that
     * order; the result holds raw file bytes keyed by DF/EF path.
     */
    private static ReadResult read(StandInCard held) throws Exception {
        CardChannel channel = new CardChannel(StandInTags.hold(held));
        channel.connect();
        SavedStateRegistry reader = new SavedStateRegistry(channel);
        reader.authenticate(new PasswordKeySource(NUMBER));
        return reader.readDocumentData();
    }

    @Test
    public void readsSampleCardIntoViewer() throws Exception {
        assertEquals("{\"カード種別\":\"在留カード\",\"共通データ要素\":\"01000000\",\"住居地\":[{\"届出年月日\":\"20240401\","
                + "\"市町村コード\":\"131016\",\"住居地\":\"東京都千代田区千代田1-1\"}],"
                + "\"資格外活動包括許可欄\":\"許可（原則週28時間以内・風俗営業等の従事を除く）\",\"資格外活動個別許可欄\":\"\","
                + "\"在留期間更新等許可申請欄\":\"0\",\"画像 (バイト)\":{\"券面画像\":7004,\"顔写真\":3004}}",
                hold(card, NUMBER));
        String text = new String(Files.readAllBytes(Paths.get(SAMPLE)), "UTF-8");
        // The viewer now takes the cards: each further card is held to a new reader screen.
        setUp();
        // Giving permission_2 a value and setting extension_applied to yes must show up as the
        // individual permission text and 1 for the renewal flag.
        String back = hold(StandInCard.parse(text.replace("permission_2 =", "permission_2 = 個別許可")
                .replace("extension_applied = no", "extension_applied = yes")), NUMBER);
        assertTrue(back.contains("\"資格外活動個別許可欄\":\"個別許可\",\"在留期間更新等許可申請欄\":\"1\","));
        setUp();
        // Card type 2 yields the special permanent resident certificate, which carries none of the
        // permission fields.
        String special = hold(StandInCard.parse(text.replace("card_type = 1", "card_type = 2")), NUMBER);
        assertTrue(special.startsWith("{\"カード種別\":\"特別永住者証明書\""));
        assertFalse(special.contains("許可"));
    }

    @Test
    public void wrongOrShortCardNumberIsRefused() {
        // Only the last character differs from NUMBER, so the length check passes and the dialog
        // reports a wrong number instead.
        assertNull(hold(card, "AB12345678CE"));
        assertEquals("在留カード番号が違います", dialogMessage());
        // Nine characters, so the number is refused for its length with a request for 12 digits.
        assertNull(hold(card, "AB1234567"));
        assertEquals("在留カード番号は12桁で入力してください", dialogMessage());
    }

    @Test
    public void challengeRefusedThreeTimesEndsReading() {
        // A one-element array, because the anonymous card can capture only effectively final
        // locals but still has to count.
        int[] challenges = {0};
        StandInCard refusing = new StandInCard() {
            @Override
            public byte[] transceive(byte[] command) {
                // Every command with INS 84 is answered 69 85 and counted, and all others go to
                // the sample card, so only that step fails.
                if (command[1] == (byte) 0x84) {
                    challenges[0]++;
                    return new byte[] {0x69, (byte) 0x85};
                }
                return card.transceive(command);
            }
        };
        assertNull(hold(refusing, NUMBER));
        assertEquals(3, challenges[0]);
        assertEquals("start BAC faild 3 times.", dialogMessage());
    }

    @Test
    public void onlyTypeOneReadsTheThreeExtraFiles() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(SAMPLE)), "UTF-8");
        // Nine files for type 1 against six for type 2; EF 0004 under the DF ending F03... is one
        // of the three that type 2 lacks.
        assertEquals(9, read(card).entries.size());
        ReadResult special = read(StandInCard.parse(text.replace("card_type = 1", "card_type = 2")));
        assertEquals(6, special.entries.size());
        assertNull(special.get("D392F0004F0300000000000000000000/0004"));
    }

    @Test
    public void shortSecureBlocksAreJoined() throws Exception {
        ReadResult whole = read(card);
        StandInCard shortening = new StandInCard() {
            @Override
            public byte[] transceive(byte[] command) {
                // Secure READ BINARY commands (CLA 08, INS B0) whose byte at index 10 is above 100
                // have that byte cut to 100, so the card answers in shorter pieces than the reader
                // asked for.
                if (command[0] == 0x08 && command[1] == (byte) 0xB0 && (command[10] & 0xFF) > 100) {
                    command[10] = 100;
                }
                return card.transceive(command);
            }
        };
        ReadResult joined = read(shortening);
        // These two files are compared byte for byte with a plain read, so joining the short
        // replies must give the same data.
        for (String ef : new String[] {"0005", "0006"}) {
            String path = "D392F0004F0200000000000000000000/" + ef;
            assertArrayEquals(whole.get(path), joined.get(path));
        }
    }
}
