/*
 * Reads up to four certificates from the JPKI application and describes each as a JSON map for the
 * viewer. The signing certificate is read only after sendAccessCode is given a non-empty password;
 * the other three need no password. Each description also records whether a PKIX path made of the
 * certificate alone reaches an anchor that CertificateLoader loads.
 */
package jp.co.osstech.jeidreader;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.cert.CardChannel;
import app.cert.CertificateLoader;
import app.cert.CertificateProfile;
import app.cert.CertificateWrapper;
import app.cert.CounterException;
import app.cert.PassportReader;
import app.json.JsonList;
import app.json.JsonMap;
import app.reader.ui.ReaderHostActivity;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Locale;

/**
 * The JPKI reader screen: the password field. A card held to it gives the JPKI
 * application's certificates (the signing certificate only when the password is given), shown in
 * JPKICertViewerActivity.
 */
public class JPKIReaderActivity extends ReaderHostActivity {
    public EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = setFormContent("カードをかざしてください (署名用電子証明書はパスワードを入力して)");
        passwordField = addField(form, "署名用パスワード",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public void handleTag(Tag tag) {
        // An empty password is allowed and only skips the signing certificate.
        String password = passwordField.getText().toString();
        showReading();
        try {
            PassportReader reader = new CardChannel(tag).openJpkiSession();
            JsonList certificates = new JsonList();
            if (!password.isEmpty()) {
                // The access code goes first; if this call throws, no certificate is read or
                // shown.
                reader.sendAccessCode(password);
                certificates.items.add(describe("署名用電子証明書", reader.readSignCertificate()));
            }
            // The list order is the order the viewer receives: the signing certificate first when
            // present, then the CA and authentication certificates.
            certificates.items.add(describe("署名用CA証明書", reader.readSignCaCertificate()));
            certificates.items.add(describe("利用者証明用電子証明書", reader.readAuthCertificate()));
            certificates.items.add(describe("利用者証明用CA証明書", reader.readAuthCaCertificate()));
            startActivity(new Intent(this, JPKICertViewerActivity.class).putExtra("json", certificates.toString()));
        } catch (CounterException e) {
            // A negative counter shows the lock message; otherwise it is the tries left.
            showError("パスワードが違います", e.counter < 0 ? "パスワードがロックされています" : "残り " + e.counter + " 回");
            clearField(passwordField);
        } catch (Exception e) {
            showError("エラー", e.getMessage());
        } finally {
            dismissReading();
        }
    }

    /** A certificate's names, serial, validity, holder's attributes and whether it is trusted. */
    private static JsonMap describe(String kind, CertificateWrapper certificate) {
        JsonMap json = new JsonMap();
        json.put("種類", kind);
        json.put("主体者", certificate.certificate.getSubjectX500Principal().getName());
        json.put("発行者", certificate.certificate.getIssuerX500Principal().getName());
        // The serial is uppercase hex without leading zeros; Locale.US keeps the uppercasing
        // independent of the device language.
        json.put("シリアル番号", certificate.getSerialNumber().toString(16).toUpperCase(Locale.US));
        // Each bound prints as an ISO date followed by 24-hour time; the < flag reuses the
        // previous argument for the time.
        json.put("有効期間", String.format(Locale.US, "%tF %<tT - %tF %<tT", certificate.getNotBefore(), certificate.getNotAfter()));
        CertificateProfile profile = certificate.profile;
        // When profile is null the personal fields are left out of the map.
        if (profile != null) {
            json.put("氏名", profile.name);
            json.put("住所", profile.address);
            json.put("生年月日", profile.birthDate);
            json.put("性別", profile.getGenderLabel());
            json.put("氏名代替文字", profile.header);
            json.put("住所代替文字", profile.attributesDigest);
        }
        json.put("信頼できる", reachesAnchor(certificate.certificate));
        return json;
    }

    /** Whether PKIX (no revocation check) takes the certificate to an anchor of loadTrustAnchors. */
    private static boolean reachesAnchor(X509Certificate certificate) {
        try {
            // A new PKIXParameters is built for each certificate. If the anchors are empty its
            // constructor throws a GeneralSecurityException, which gives false.
            PKIXParameters parameters = new PKIXParameters(CertificateLoader.loadTrustAnchors());
            // With revocation off, a path passes without any CRL or OCSP lookup.
            parameters.setRevocationEnabled(false);
            // The path holds only the certificate itself, so it passes only when an anchor's key
            // signed that certificate directly.
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509")
                    .generateCertPath(Collections.singletonList(certificate)), parameters);
            return true;
        } catch (GeneralSecurityException e) {
            // A rejected path or a setup failure in the security API gives false instead of an
            // error in the description.
            return false;
        }
    }
}
