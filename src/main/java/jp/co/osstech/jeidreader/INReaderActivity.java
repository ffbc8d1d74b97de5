package jp.co.osstech.jeidreader;

import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import app.reader.ui.ReaderHostActivity;

/**
 * The My Number card's reader screen: its PIN field.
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
        // Not read yet: the My Number card issue reads the card here.
    }
}
