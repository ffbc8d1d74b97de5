/*
 * Reads the My Number card in one pass. It checks the PIN length, opens the input support session
 * and refuses to send the PIN when no tries remain. It then verifies the PIN, opens and verifies
 * the attribute and My Number files, and reuses the same PIN for the card-face application before
 * verifying its basic files. The fields and both verification results go to the viewer as JSON.
 */
package jp.co.osstech.jeidreader;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import app.cert.CardChannel;
import app.cert.CertificateProfile;
import app.cert.ChipReader;
import app.cert.CounterException;
import app.cert.PassportReader;
import app.json.JsonMap;
import app.reader.ui.ReaderHostActivity;
import app.result.VerificationResult;
import app.verify.FileVerifier;

/**
 * The My Number card's reader screen: its PIN field. A card held to it is read through the input
 * support application (PIN on EF 0011) and the card-face application, both verified, and shown in
 * INViewerActivity.
 */
public class INReaderActivity extends ReaderHostActivity {
    public EditText pinField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pinField = addField(setFormContent("暗証番号を入力してカードをかざしてください"),
                "暗証番号 (4桁)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    @Override
    public void handleTag(Tag tag) {
        String pin = pinField.getText().toString();
        // The input support application's PIN is four digits.
        if (pin.length() != 4) {
            showError("暗証番号", "暗証番号 (4桁) を入力してください");
            return;
        }
        showReading();
        try {
            PassportReader reader = new CardChannel(tag).openInputHelperSession();
            // EF 0011 is selected first, so the retry counter read below belongs to this PIN.
            reader.channel.selectEf("0011");
            // A PIN is not sent to a card that has no tries left.
            if (reader.channel.getRemainingPinTries() == 0) {
                // Counter -1 makes the handler show the locked message, just as a lock reported by
                // the card would.
                throw new CounterException("blocked pin", -1);
            }
            reader.channel.verifyPin(0x80, pin);
            FileVerifier files = reader.readVerifiedFiles();
            CertificateProfile attributes = files.openAttributesFile();
            ChipReader myNumber = files.openMyNumberFile();
            VerificationResult attributesResult = files.verify();
            // The card-face application is unlocked with the same four-digit PIN.
            reader.verifyCardFacePins(pin);
            VerificationResult faceResult = reader.readBasicFiles().verify();

            JsonMap json = new JsonMap();
            json.put("氏名", attributes.name);
            json.put("住所", attributes.address);
            json.put("生年月日", attributes.birthDate);
            json.put("性別", attributes.getGenderLabel());
            json.put("個人番号", myNumber.holder);
            // Each result is shown as its code followed by its text form.
            json.put("券面事項入力補助APの検証", attributesResult.code + " " + attributesResult);
            json.put("券面APの検証", faceResult.code + " " + faceResult);
            startActivity(new Intent(this, INViewerActivity.class).putExtra("json", json.toString()));
        } catch (CounterException e) {
            showError("暗証番号が違います", e.counter < 0 ? "暗証番号がロックされています" : "残り " + e.counter + " 回");
            // Only the PIN field is cleared; the screen stays open for another try.
            clearField(pinField);
        } catch (Exception e) {
            // Only the message is shown, not the exception's class as the other readers do.
            showError("エラー", e.getMessage());
        } finally {
            dismissReading();
        }
    }
}
