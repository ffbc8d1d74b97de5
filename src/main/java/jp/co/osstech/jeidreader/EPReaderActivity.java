/*
 * Validates the three BAC inputs, selects the ICAO eMRTD application, reads the data groups
 * through ChipReader and verifies them, then builds a JSON summary for the viewer. Inputs that
 * read successfully are saved under ep_entries in the default shared preferences. They are stored
 * as a JSON array of [number, birth, expiry] triples, newest first and without duplicates, and
 * reloaded into the spinner. A BacKeyException gets its own message; any other failure shows the
 * exception's text.
 */
package jp.co.osstech.jeidreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.card.CardKeys;
import app.cert.AccessKey;
import app.cert.BacKeyException;
import app.cert.CardChannel;
import app.cert.ChipReader;
import app.reader.ui.ReaderHostActivity;
import app.reader.ui.SpinnerSelectionListener;
import app.result.VerificationResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import talvadex.data.CommonData;
import talvadex.data.PassportFiles;

/**
 * The passport reader screen: document number, birth date and expiry date (YYMMDD), and a spinner
 * of the entries read before, whose SpinnerSelectionListener fills the three fields.
 */
public class EPReaderActivity extends ReaderHostActivity {
    public EditText primaryField;
    public EditText secondaryField;
    public EditText tertiaryField;
    public Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = setFormContent("旅券の情報を入力してカードをかざしてください");
        spinner = new Spinner(this);
        form.addView(spinner);
        primaryField = addField(form, "旅券番号",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        secondaryField = addField(form, "生年月日 (YYMMDD)", InputType.TYPE_CLASS_NUMBER);
        tertiaryField = addField(form, "有効期限 (YYMMDD)", InputType.TYPE_CLASS_NUMBER);
        showEntries();
    }

    /** The entries read before, newest first, in the spinner; choosing one fills the fields. */
    private void showEntries() {
        // The four lists stay index-aligned, so spinner position i maps to the same entry in
        // numbers, births and expiries for the listener.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();
        ArrayList<String> births = new ArrayList<>();
        ArrayList<String> expiries = new ArrayList<>();
        JSONArray entries = loadEntries();
        for (int i = 0; i < entries.length(); i++) {
            // Each entry is a three-element array in the order number, birth, expiry. optString
            // gives an empty string for a missing element.
            JSONArray entry = entries.optJSONArray(i);
            numbers.add(entry.optString(0));
            births.add(entry.optString(1));
            expiries.add(entry.optString(2));
            labels.add(entry.optString(0) + " " + entry.optString(1) + " " + entry.optString(2));
        }
        // With no separate dropdown resource set, simple_spinner_dropdown_item serves both the
        // closed spinner and its dropdown.
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, numbers, births, expiries));
    }

    private JSONArray loadEntries() {
        try {
            return new JSONArray(PreferenceManager.getDefaultSharedPreferences(this).getString("ep_entries", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Keeps an entry that was read, first in the list, once. */
    private void saveEntry(String number, String birth, String expiry) {
        JSONArray entry = new JSONArray().put(number).put(birth).put(expiry);
        JSONArray entries = new JSONArray().put(entry);
        JSONArray old = loadEntries();
        for (int i = 0; i < old.length(); i++) {
            // Duplicates are found by comparing serialised arrays, so reading the same three
            // values twice leaves one entry, moved to the front.
            if (!entry.toString().equals(old.optJSONArray(i).toString())) {
                entries.put(old.optJSONArray(i));
            }
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following loadEntries already sees the new list.
        editor.putString("ep_entries", entries.toString()).apply();
    }

    /**
     * BAC with the key from the three fields, the data groups, passive authentication against the
     * CSCA list and active authentication when DG15 is there; the result goes to EPViewerActivity.
     */
    @Override
    public void handleTag(Tag tag) {
        String number = primaryField.getText().toString();
        String birth = secondaryField.getText().toString();
        String expiry = tertiaryField.getText().toString();
        // The dates must be exactly six digits, such as 850315; the number only needs to be
        // non-empty.
        if (number.isEmpty() || !birth.matches("[0-9]{6}") || !expiry.matches("[0-9]{6}")) {
            showError("入力エラー", "旅券番号を入力し、生年月日と有効期限は6桁の数字 (YYMMDD) で入力してください");
            return;
        }
        showReading();
        try {
            CardChannel card = new CardChannel(tag);
            card.connect();
            // The ICAO eMRTD application's AID.
            card.selectDf("A0000002471001");
            ChipReader reader = new ChipReader(card);
            // The key from the three fields is set before getChallenge, the first exchange after
            // the application is selected.
            reader.holder = new AccessKey(number, birth, expiry);
            reader.getChallenge();
            PassportFiles files = reader.readDataGroups();
            VerificationResult passive = files.verifyPassport();
            CommonData com = files.getCommonData();
            JSONArray groups = new JSONArray();
            for (String path : files.entries.keySet()) {
                // The last two hex digits of the path give the file id. 1E becomes COM, 1D becomes
                // SOD, and any other id is printed in decimal after DG, so 0F becomes DG15.
                int id = Integer.parseInt(path.substring(path.length() - 2), 16);
                groups.put(id == 0x1E ? "COM" : id == 0x1D ? "SOD" : "DG" + id);
            }
            JSONObject json = new JSONObject();
            json.put("mrz", files.getDataGroup1().content);
            json.put("lds_version", com.ldsVersion);
            json.put("unicode_version", com.unicodeVersion);
            json.put("tag_list", CardKeys.toHex(" ", com.tagList));
            json.put("passive_authentication", passive.toString());
            // Active authentication runs only when the file at path 010F was read; otherwise the
            // field says no DG15.
            json.put("active_authentication", files.get("A0000002471001/010F") == null ? "no DG15"
                    : reader.activeAuthenticate(files) ? "verified" : "not verified");
            json.put("data_groups", groups);
            // Saved only after every read above has returned, since any exception skips this line;
            // a failed active authentication still saves.
            saveEntry(number, birth, expiry);
            // The spinner is refreshed through runOnUiThread, because views must be changed on the
            // UI thread.
            runOnUiThread(this::showEntries);
            startActivity(new Intent(this, EPViewerActivity.class).putExtra("json", json.toString()));
        } catch (BacKeyException e) {
            // The BAC failure's own message is appended after the hint that the three fields do
            // not match the card.
            showError("BACエラー", "旅券番号・生年月日・有効期限がカードと一致しません (" + e.getMessage() + ")");
        } catch (Exception e) {
            showError("エラー", e.toString());
        } finally {
            dismissReading();
        }
    }
}
