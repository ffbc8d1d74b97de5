package jp.co.osstech.jeidreader;

import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.reader.ui.ReaderHostActivity;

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
    }

    @Override
    public void handleTag(Tag tag) {
        // Not read yet: the passport issue reads the card here (and fills the spinner).
    }
}
