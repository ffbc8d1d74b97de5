package jp.co.osstech.jeidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import app.cert.AccessKey;
import app.cert.CardChannel;
import app.cert.ChipReader;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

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
import talvadex.data.PassportFiles;

/**
 * The passport job from EPReaderActivity with the stand-in card, and the paths it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class EPReaderActivityTest {
    private static final String SAMPLE = "stubs/card/samples/passport.txt";
    private StandInCard card;
    private EPReaderActivity activity;

    @Before
    public void setUp() throws Exception {
        card = StandInCard.load(SAMPLE);
        card.registerTrust();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Robolectric.buildActivity(EPReaderActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        card.withdrawTrust();
    }

    private static StandInCard sample(String from, String to) throws Exception {
        // Builds a variant card by editing the sample's text before parsing. The variant's trust
        // is not registered unless the test registers it.
        return StandInCard.parse(new String(Files.readAllBytes(Paths.get(SAMPLE)), "UTF-8").replace(from, to));
    }

    /** The viewer's JSON, or the error dialog's title and message. */
    private JSONObject read(StandInCard c, String number, String birth, String expiry) throws Exception {
        activity.primaryField.setText(number);
        activity.secondaryField.setText(birth);
        activity.tertiaryField.setText(expiry);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(StandInTags.hold(c));
        // The result is posted to the main looper, so no activity or dialog is visible until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            return new JSONObject().put("error", dialog.getTitle() + ": " + dialog.getMessage());
        }
        assertEquals(EPViewerActivity.class.getName(), next.getComponent().getClassName());
        return new JSONObject(next.getStringExtra("json"));
    }

    private ChipReader bac(StandInCard c) throws Exception {
        // Selects the passport application by its identifier. The reader is then keyed with the
        // same number, birth date and expiry that the successful read uses.
        CardChannel channel = new CardChannel(StandInTags.hold(c));
        channel.connect();
        channel.selectDf("A0000002471001");
        ChipReader reader = new ChipReader(channel);
        reader.holder = new AccessKey("TR1234567", "800101", "300101");
        reader.getChallenge();
        return reader;
    }

    @Test
    public void readsPassportIntoViewer() throws Exception {
        JSONObject json = read(card, "TR1234567", "800101", "300101");
        assertTrue(json.getString("mrz").startsWith("P<JPNRYOKEN<<HANAKO<"));
        // Check digits follow the MRZ weights 7, 3, 1. Birth date 800101 gives 8·7 + 1·7 + 1·1 =
        // 64, so its digit is 4; expiry 300101 gives 21 + 7 + 1 = 29, so its digit is 9.
        assertTrue(json.getString("mrz").contains("TR12345672JPN8001014F3001019"));
        assertEquals("0107 040000 61 75 6E 6F", json.getString("lds_version") + " "
                + json.getString("unicode_version") + " " + json.getString("tag_list"));
        assertEquals("verified", json.getString("passive_authentication"));
        assertEquals("verified", json.getString("active_authentication"));
        assertEquals("[\"COM\",\"DG1\",\"DG2\",\"DG14\",\"DG15\",\"SOD\"]", json.getJSONArray("data_groups").toString());
    }

    @Test
    public void refusesBadFieldsAndWrongMrz() throws Exception {
        // An empty number and a five-digit birth date are both refused as input errors (入力エラー).
        assertTrue(read(card, "", "800101", "300101").getString("error").startsWith("入力エラー"));
        assertTrue(read(card, "TR1234567", "80011", "300101").getString("error").startsWith("入力エラー"));
        // Well-formed fields whose expiry differs from the card's give a key the card rejects,
        // which is reported as a BAC error.
        String error = read(card, "TR1234567", "800101", "300102").getString("error");
        assertTrue(error, error.startsWith("BACエラー") && error.contains("BAC key is invalid"));
    }

    @Test
    public void passiveAuthenticationFailsOnHashAndOnChain() throws Exception {
        PassportFiles files = bac(card).readDataGroups();
        byte[] dg1 = files.get("A0000002471001/0101");
        byte[] changed = dg1.clone();
        // Flipping one bit in DG1 breaks its hash, giving code 2; restoring the original bytes
        // gives 1.
        changed[10] ^= 1;
        files.putFile("A0000002471001/0101", changed);
        assertEquals(2, files.verifyPassport().code);
        files.putFile("A0000002471001/0101", dg1);
        assertEquals(1, files.verifyPassport().code);
        // A second load of the same sample brings trust that does not anchor this card's chain.
        // The original card's trust is withdrawn first, so verification of the stored files gives
        // 3.
        StandInCard other = StandInCard.load(SAMPLE);
        card.withdrawTrust();
        other.registerTrust();
        try {
            assertEquals(3, files.verifyPassport().code);
        } finally {
            other.withdrawTrust();
        }
    }

    @Test
    public void activeAuthenticationWithRsaAndEc() throws Exception {
        // The RSA variant is checked through the full activity path, with its own trust registered
        // only for this read.
        StandInCard rsa = sample("active_auth = ec", "active_auth = rsa");
        rsa.registerTrust();
        try {
            assertEquals("verified", read(rsa, "TR1234567", "800101", "300101").getString("active_authentication"));
        } finally {
            rsa.withdrawTrust();
        }
        ChipReader reader = bac(card);
        PassportFiles files = reader.readDataGroups();
        // The sample card itself uses EC for active authentication and passes.
        assertTrue(reader.activeAuthenticate(files));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        byte[] key = generator.generateKeyPair().getPublic().getEncoded();
        // A fresh P-256 public key is wrapped as DG15 with tag 0x6F and a one-byte length; its
        // 91-byte encoding fits that short form. The card still signs with its own key, so the
        // check against this replaced key fails.
        byte[] dg15 = new byte[key.length + 2];
        dg15[0] = 0x6F;
        dg15[1] = (byte) key.length;
        System.arraycopy(key, 0, dg15, 2, key.length);
        files.putFile("A0000002471001/010F", dg15);
        assertFalse(reader.activeAuthenticate(files));
    }

    @Test
    public void renewsSecureMessagingWhenReadAnswers6985() throws Exception {
        int[] counts = new int[2];
        // Wraps the sample card. counts[0] counts GET CHALLENGE commands (INS 0x84), and counts[1]
        // counts secure-messaging READ BINARY commands (CLA 0x0C, INS 0xB0). Only the fourth such
        // read is answered with 6985.
        StandInCard flaky = new StandInCard() {
            @Override
            public byte[] transceive(byte[] command) {
                counts[0] += command[1] == (byte) 0x84 ? 1 : 0;
                if (command[0] == 0x0C && command[1] == (byte) 0xB0 && counts[1]++ == 3) {
                    return new byte[] {0x69, (byte) 0x85};
                }
                return card.transceive(command);
            }
        };
        JSONObject json = read(flaky, "TR1234567", "800101", "300101");
        assertEquals("verified", json.getString("passive_authentication"));
        // Two challenges show that the reader opened a fresh session after 6985. The verified
        // result shows it still read every file.
        assertEquals(2, counts[0]);
    }

    @Test
    public void skipsGroupRefusedWith6982() throws Exception {
        // This variant lists one more tag in COM but refuses that group. The reader skips it, so
        // data_groups stays unchanged.
        StandInCard fingerprints = sample("fingerprints = no", "fingerprints = yes");
        JSONObject json = read(fingerprints, "TR1234567", "800101", "300101");
        assertEquals("61 75 63 6E 6F", json.getString("tag_list"));
        assertEquals("[\"COM\",\"DG1\",\"DG2\",\"DG14\",\"DG15\",\"SOD\"]", json.getJSONArray("data_groups").toString());
    }

    @Test
    public void spinnerFillsFieldsWithEntriesReadBefore() throws Exception {
        StandInCard second = sample("TR1234567", "XZ7654321");
        read(card, "TR1234567", "800101", "300101");
        read(second, "XZ7654321", "800101", "300101");
        // A fresh activity offers the entries saved by the earlier reads, with the newest filled
        // into the fields.
        activity = Robolectric.buildActivity(EPReaderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.spinner.getCount());
        assertEquals("XZ7654321", activity.primaryField.getText().toString());
        // Selecting the older entry fills all three fields, but only once the main looper has run
        // the selection callback.
        activity.spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TR1234567 800101 300101", activity.primaryField.getText() + " "
                + activity.secondaryField.getText() + " " + activity.tertiaryField.getText());
    }
}
