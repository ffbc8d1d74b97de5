package jp.co.osstech.jeidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import app.cert.CertificateLoader;
import app.cert.CommandDefaults;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONArray;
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
public class JPKIReaderActivityTest {
    private StandInCard card;
    private JPKIReaderActivity activity;

    @Before
    public void setUp() throws Exception {
        card = StandInCard.load("stubs/card/samples/mynumber.txt");
        card.registerTrust();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Robolectric.buildActivity(JPKIReaderActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        card.withdrawTrust();
    }

    /**
     * Null when no viewer started, so a refused password shows up as null plus a dialog.
     */
    private JSONArray read(String password) throws Exception {
        activity.passwordField.setText(password);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(StandInTags.hold(card));
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        return viewer == null ? null : new JSONArray(viewer.getStringExtra("json"));
    }

    @Test
    public void readsAndShowsTheCertificates() throws Exception {
        // The sample card's password is ABC123, so this lowercase entry succeeding shows that the
        // input is uppercased before it is sent.
        JSONArray certificates = read("abc123");
        assertEquals(4, certificates.length());
        JSONObject sign = certificates.getJSONObject(0);
        assertEquals("署名用電子証明書", sign.getString("種類"));
        assertTrue(sign.getString("発行者").contains("CN=Stand-in JPKI Sign CA"));
        assertEquals("番号 花子", sign.getString("氏名"));
        assertEquals("東京都千代田区永田町1-7-1", sign.getString("住所"));
        assertEquals("19800101", sign.getString("生年月日"));
        assertEquals("女性", sign.getString("性別"));
        for (int i = 0; i < 4; i++) {
            assertTrue(certificates.getJSONObject(i).getBoolean("信頼できる"));
        }
        // Only the signing certificate carries the holder's details, so the third certificate has
        // no 氏名.
        assertFalse(certificates.getJSONObject(2).has("氏名"));
        // An empty password still reads the certificates, and the second one is the user
        // authentication certificate.
        assertEquals("利用者証明用電子証明書", read("").getJSONObject(1).getString("種類"));
        // A lowercase i is sent as the ASCII I whatever the device's language.
        card.withdrawTrust();
        // Reassigning card means tearDown withdraws this variant's trust rather than the
        // original's.
        card = StandInCard.parse(new String(Files.readAllBytes(Paths.get("stubs/card/samples/mynumber.txt")), StandardCharsets.UTF_8).replace("ABC123", "ABCI23"));
        card.registerTrust();
        Locale locale = Locale.getDefault();
        // Under the Turkish locale, String.toUpperCase turns i into a dotted capital, so "abci23"
        // matches "ABCI23" only if the conversion ignores the default locale. The default locale
        // is JVM-wide, so it is put back in finally.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(4, read("abci23").length());
        } finally {
            Locale.setDefault(locale);
        }
        // The certificate viewer keeps the JSON it is given unchanged.
        Intent intent = new Intent(activity, JPKICertViewerActivity.class).putExtra("json", certificates.toString());
        assertEquals(certificates.toString(), Robolectric.buildActivity(JPKICertViewerActivity.class, intent).setup().get().json);
    }

    @Test
    public void wrongPasswordShowsTriesLeft() throws Exception {
        assertNull(read("wrong1"));
        // After one wrong password, four tries remain and the field is cleared.
        assertEquals("残り 4 回", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", activity.passwordField.getText().toString());
    }

    @Test
    public void chainWithoutAnchorIsNotTrusted() throws Exception {
        // Looking up a CA name that is not registered gives null.
        assertNull(CertificateLoader.loadCertificate("Unknown CA"));
        X509Certificate authCa = CertificateLoader.loadCertificate("Stand-in JPKI User Authentication CA");
        // The map key is the Base64 of the decoded certificate bytes. Removing it takes the trust
        // anchor away from the second and third certificates, while the signing certificate keeps
        // its trust.
        CommandDefaults.DEFAULT.remove(Base64.getEncoder().encodeToString(CertificateLoader.decode(authCa.getEncoded())));
        JSONArray certificates = read("");
        assertTrue(certificates.getJSONObject(0).getBoolean("信頼できる"));
        assertFalse(certificates.getJSONObject(1).getBoolean("信頼できる"));
        assertFalse(certificates.getJSONObject(2).getBoolean("信頼できる"));
    }
}
