package jp.co.osstech.jeidreader;

import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.reader.ui.ReaderHostActivity;

/**
 * The driver's licence reader screen: the PIN1 and PIN2 fields.
 */
public class DLReaderActivity extends ReaderHostActivity {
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
        // Not read yet: the driver's licence issue reads the card here.
    }
}
