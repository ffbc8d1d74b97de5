package jp.co.osstech.jeidreader;

import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.reader.ui.ReaderHostActivity;

/**
 * The JPKI reader screen: the PIN and the password fields.
 */
public class JPKIReaderActivity extends ReaderHostActivity {
    public EditText pinField;
    public EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = setFormContent("暗証番号を入力してカードをかざしてください");
        pinField = addField(form, "利用者証明用暗証番号 (4桁)",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passwordField = addField(form, "署名用パスワード",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public void handleTag(Tag tag) {
        // Not read yet: the JPKI issue reads the card here.
    }
}
