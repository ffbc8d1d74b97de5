/*
 * Collects a 12-character residence card number, then on a tapped card opens a channel,
 * authenticates with a key source built from that number, and reads the document data and data
 * group 1. toJson turns those bytes into one JSON text, which is handed to RCViewerActivity as the
 * "json" extra. handleTag does all card I/O; toJson only parses bytes already read. The reading
 * indicator appears only after the length check passes, and the finally block dismisses it whether
 * the read succeeds or fails.
 */
package jp.co.osstech.jeidreader;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.savedstate.SavedStateRegistry;

import app.card.CardKeys;
import app.cert.BacKeyException;
import app.cert.CardChannel;
import app.cert.PasswordKeySource;
import app.codec.segment.ResponseApdu;
import app.codec.tlv.TlvNode;
import app.json.JsonList;
import app.json.JsonMap;
import app.reader.ui.ReaderHostActivity;
import app.ui.TaggedHolder;

import i0.ReadResult;

import java.io.IOException;

/**
 * The residence card reader screen: the card number keys the mutual authentication, then the
 * card's type, address records, type 1's permission and extension fields and image files go to
 * RCViewerActivity.
 */
public class RCReaderActivity extends ReaderHostActivity {
    /**
     * Read again on every tag. Only its length is checked, and the text goes to PasswordKeySource
     * unchanged.
     */
    public EditText cardNumberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The input type capitalises letters as they are typed. The label text says the number has
        // 12 digits.
        cardNumberField = addField(setFormContent("在留カード番号を入力してカードをかざしてください"),
                "在留カード番号 (12桁)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }

    @Override
    public void handleTag(Tag tag) {
        String number = cardNumberField.getText().toString();
        // A wrong length returns before any card I/O, so no reading indicator is shown.
        if (number.length() != 12) {
            showError("在留カード番号", "在留カード番号は12桁で入力してください");
            return;
        }
        showReading();
        try {
            // The steps must run in this order: connect, build the reader on the connected
            // channel, authenticate with the number, and only then read the files.
            CardChannel channel = new CardChannel(tag);
            channel.connect();
            SavedStateRegistry reader = new SavedStateRegistry(channel);
            reader.authenticate(new PasswordKeySource(number));
            ReadResult result = reader.readDocumentData();
            Intent intent = new Intent(this, RCViewerActivity.class);
            intent.putExtra("json", toJson(result, reader.readDataGroup1().data));
            startActivity(intent);
        } catch (BacKeyException e) {
            showError("認証エラー", "在留カード番号が違います");
        } catch (Exception e) {
            showError("エラー", e.getMessage());
        } finally {
            // Runs after startActivity and after either error alike.
            dismissReading();
        }
    }

    /** The card type (tag 01 of EF 000A), the common data, the address records, the back's three type 1 fields and the image sizes. */
    private static String toJson(ReadResult result, byte[] common) throws IOException {
        JsonMap json = new JsonMap();
        String type = null;
        // Every TLV of the type file is scanned, and a later tag 01 overwrites an earlier one.
        ResponseApdu typeFile = new ResponseApdu((byte) 0, result.get("000A"), 3);
        for (TlvNode node; (node = typeFile.readTlv()) != null; ) {
            if (node.tag == 0x01) {
                type = node.decodeText();
            }
        }
        // A type of 1 or 2 becomes its label. Any other value is shown as it is, and so is null
        // when tag 01 is absent.
        json.put("カード種別", "1".equals(type) ? "在留カード" : "2".equals(type) ? "特別永住者証明書" : type);
        // Only the first TLV of the data group 1 bytes is used, and its value is written as hex
        // with an empty separator passed to toHex.
        json.put("共通データ要素", CardKeys.toHex("", new ResponseApdu((byte) 0, common, 3).readTlv().value));
        JsonList addresses = new JsonList();
        // Each top-level TLV here is one address record. TaggedHolder splits its value, and only
        // the parts that are present become keys, so an entry can be empty.
        ResponseApdu records = new ResponseApdu((byte) 0, result.get("D392F0004F0300000000000000000000/0001"), 3);
        for (TlvNode node; (node = records.readTlv()) != null; ) {
            TaggedHolder record = new TaggedHolder(node.value, 7);
            JsonMap entry = new JsonMap();
            if (record.target != null) entry.put("届出年月日", record.target);
            if (record.payload != null) entry.put("市町村コード", record.payload);
            if (record.extra != null) entry.put("住居地", record.extra);
            addresses.items.add(entry);
        }
        json.put("住居地", addresses);
        String[] backLabels = {"資格外活動包括許可欄", "資格外活動個別許可欄", "在留期間更新等許可申請欄"};
        for (int i = 0; i < backLabels.length; i++) {
            // The back's files 0002 to 0004: i=0 gives /0002 for the first label, and i=2 gives
            // /0004.
            byte[] file = result.get("D392F0004F0300000000000000000000/000" + (i + 2));
            // A missing file, or one with no TLV, leaves its label out of the JSON. Text that is
            // present is trimmed.
            TlvNode node = file == null ? null : new ResponseApdu((byte) 0, file, 3).readTlv();
            if (node != null) json.put(backLabels[i], node.decodeText().trim());
        }
        JsonMap images = new JsonMap();
        // Only the byte counts of the two image files go into the JSON, not the image data.
        images.put("券面画像", result.get("D392F0004F0200000000000000000000/0005").length);
        images.put("顔写真", result.get("D392F0004F0200000000000000000000/0006").length);
        json.put("画像 (バイト)", images);
        return json.toString();
    }
}
