/*
 * Handles a tag by checking that both PINs are filled in and verifying them in the MF in order. It
 * then selects DF1 and reads the external characters, the entries, the domicile and the signature.
 * toJson turns the results into one string that goes to the viewer as the json extra. A
 * CounterException clears the PIN field being verified and shows the tries left; any other failure
 * shows the exception's text.
 */
package jp.co.osstech.jeidreader;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.savedstate.SavedStateRegistry;

import app.cert.CardChannel;
import app.cert.ChipReader;
import app.cert.CounterException;
import app.reader.ui.ReaderHostActivity;
import app.ui.TaggedHolder;

import driverlicense.DriverLicenseEntries;
import driverlicense.DriverLicenseRecord;
import driverlicense.DriverLicenseSignature;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's licence reader screen: the PIN1 and PIN2 fields. A card held to it is read as the
 * licence's public specification lays it out (PIN1 and PIN2 in the MF, the files in the licence
 * application DF1) and shown in DLViewerActivity.
 */
public class DLReaderActivity extends ReaderHostActivity {
    /**
     * DF1's AID, given to selectDf as hex text.
     */
    private static final String DF1 = "A0000002310100000000000000000000";

    public EditText pin1Field;
    public EditText pin2Field;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = setFormContent("暗証番号を入力してカードをかざしてください");
        pin1Field = addField(form, "暗証番号1 (4桁)",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin2Field = addField(form, "暗証番号2 (4桁)",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    @Override
    public void handleTag(Tag tag) {
        String pin1 = pin1Field.getText().toString();
        String pin2 = pin2Field.getText().toString();
        // Only emptiness is checked before the card is touched, not the four digits the labels ask
        // for.
        if (pin1.isEmpty() || pin2.isEmpty()) {
            showError("暗証番号", "暗証番号1と暗証番号2を入力してください");
            return;
        }
        showReading();
        // pinField tracks which PIN is being verified, so a wrong-PIN error clears only that
        // field. It moves to PIN2 once PIN1 has passed.
        EditText pinField = pin1Field;
        try {
            CardChannel card = new CardChannel(tag);
            // connect is called only when the IsoDep link is not already open.
            if (!card.isoDep.isConnected()) {
                card.connect();
            }
            // Both PINs are verified in the MF, before DF1 is selected.
            card.selectMf(null);
            card.verifyPin(0x81, pin1);
            pinField = pin2Field;
            // PIN2 opens the registered domicile (EF02).
            card.verifyPin(0x82, pin2);
            card.selectDf(DF1);
            // EF03 external characters, EF05 the changes' external characters and the additions flag.
            SavedStateRegistry characters = new SavedStateRegistry(readTlvFile(card, "0003"), readTlvFile(card, "0005"));
            // EF01 (the entries but the domicile) and EF02 have the specification's fixed sizes.
            card.selectEf("0001");
            // The external characters are read first because the entries and the domicile are
            // decoded with them.
            DriverLicenseEntries entries = new DriverLicenseEntries(card.readBinary(880), characters);
            card.selectEf("0002");
            ChipReader domicile = new ChipReader(card.readBinary(82), characters);
            // readTlvFile selects EF07 itself, so no selectEf comes before this call.
            DriverLicenseSignature signature = new DriverLicenseSignature(readTlvFile(card, "0007"));
            startActivity(new Intent(this, DLViewerActivity.class)
                    .putExtra("json", toJson(entries, domicile, characters, signature)));
        } catch (CounterException e) {
            // A negative counter means the PIN is locked; otherwise it is the number of tries
            // left, so 2 shows 残り 2 回.
            showError("暗証番号が違います", e.counter < 0 ? "暗証番号がロックされています" : "残り " + e.counter + " 回");
            clearField(pinField);
        } catch (Exception e) {
            showError("エラー", e.toString());
        } finally {
            // Runs after the viewer has started and after either error, so the reading indicator
            // is always dismissed once shown.
            dismissReading();
        }
    }

    /**
     * Reads the selected DF's EF whose size the specification leaves open: each TLV's header says
     * where the next one starts, and the tag FF of the unused area ends them.
     */
    private static byte[] readTlvFile(CardChannel card, String ef) throws IOException {
        // readBinary is called with a growing count and data is indexed up to that count minus
        // one. This relies on each call returning the file's first bytes. Example: bytes 5F 03 a b
        // c FF give end 0, then length 3 and end 5, then a read of 6 bytes whose byte at index 5
        // is FF, which ends the loop.
        card.selectEf(ef);
        byte[] data = card.readBinary(1);
        int end = 0;
        while ((data[end] & 0xff) != 0xff) {
            data = card.readBinary(end + 2);
            int length = data[end + 1] & 0xff;
            int header = 2;
            // Only the 0x82 long form is recognised, where two length bytes follow, so 82 01 00
            // means 256 with a 4-byte header. Any other length byte is taken as the length itself.
            if (length == 0x82) {
                data = card.readBinary(end + 4);
                length = (data[end + 2] & 0xff) << 8 | (data[end + 3] & 0xff);
                header = 4;
            }
            end += header + length;
            data = card.readBinary(end + 1);
        }
        // The result runs through the FF tag byte, so callers get the TLVs plus one trailing byte.
        return data;
    }

    /**
     * The viewer's JSON: names and addresses as TaggedHolder.buildDocument's parts, dates as their
     * BCD digits, the licence records by tag; what the card does not hold is left out.
     */
    private static String toJson(DriverLicenseEntries entries, ChipReader domicile, SavedStateRegistry characters,
            DriverLicenseSignature signature) throws IOException, JSONException {
        // Each record's key is its tag as two lowercase hex digits, so tag 0x22 gives "22". A
        // repeated tag overwrites the earlier one, and the RawBytes value is written as its hex
        // text.
        JSONObject records = new JSONObject();
        for (Object record : entries.records) {
            records.put(String.format("%02x", ((DriverLicenseRecord) record).tag), ((DriverLicenseRecord) record).value);
        }
        // org.json's put with a null value removes the name, which is how a null field ends up
        // absent. The domicile's payload is cast to TaggedHolder, so a payload of another type
        // throws ClassCastException, which reaches handleTag's general catch.
        return new JSONObject()
                .put("氏名", new JSONArray(entries.name.buildDocument()))
                .put("呼び名(カナ)", entries.kanaName)
                .put("通称名", new JSONArray(entries.aliasName.buildDocument()))
                .put("統一氏名(カナ)", entries.unifiedKanaName)
                .put("生年月日", entries.birthDate)
                .put("住所", new JSONArray(entries.address.buildDocument()))
                .put("本籍", new JSONArray(((TaggedHolder) domicile.payload).buildDocument()))
                .put("交付年月日", entries.issueDate)
                .put("照会番号", entries.inquiryNumber)
                .put("免許証の色区分", entries.licenseColorCode)
                .put("有効期間の末日", entries.expiryDate)
                .put("免許の条件", new JSONArray(entries.conditions))
                .put("公安委員会名", entries.issuingAuthority)
                .put("免許証の番号", entries.licenseNumber)
                .put("免許の種類 (取得年月日)", records)
                .put("電子署名の発行者名", signature.getIssuerName())
                .put("電子署名の主体者名", signature.getSubjectName())
                .put("追記の有無", characters.authenticated)
                .toString();
    }
}
