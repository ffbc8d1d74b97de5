package jp.co.osstech.jeidreader;

import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import app.reader.ui.ReaderHostActivity;

/**
 * The residence card reader screen: its card number field.
 */
public class RCReaderActivity extends ReaderHostActivity {
    public EditText cardNumberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardNumberField = addField(setFormContent("在留カード番号を入力してカードをかざしてください"),
                "在留カード番号 (12桁)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }

    @Override
    public void handleTag(Tag tag) {
        // Not read yet: the residence card issue reads the card here.
    }
}
