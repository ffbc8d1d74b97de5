/*
 * Builds a launcher screen of buttons. When a card is held to it, CardChannel is asked for its
 * type code, StatusUtil's label for that code is shown, and the matching reader screen opens. The
 * probe runs with the reading indicator up, the label and navigation are posted to the UI thread,
 * and an unsupported type shows an error instead.
 */
package jp.co.osstech.jeidreader;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cert.CardChannel;
import app.cert.StatusUtil;
import app.reader.ui.InfoDialogFragment;
import app.reader.ui.NfcModeFragment;
import app.reader.ui.ReaderHostActivity;

/**
 * The main screen: a button for each reader screen, and a card held to it is probed for its type
 * and opens that card's reader screen. The options menu shows the version and the NFC mode.
 */
public class MainActivity extends ReaderHostActivity {
    /**
     * Menu item ids, matched in onOptionsItemSelected.
     */
    private static final int MENU_VERSION = 1;
    private static final int MENU_NFC_MODE = 2;

    public TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = setFormContent("カードをかざすと種類を判別します");
        statusView = new TextView(this);
        form.addView(statusView);
        addScreenButton(form, "マイナンバーカード", INReaderActivity.class);
        addScreenButton(form, "公的個人認証 (JPKI)", JPKIReaderActivity.class);
        addScreenButton(form, "運転免許証", DLReaderActivity.class);
        addScreenButton(form, "パスポート", EPReaderActivity.class);
        addScreenButton(form, "在留カード", RCReaderActivity.class);
    }

    private void addScreenButton(LinearLayout form, String label, Class<?> screen) {
        Button button = new Button(this);
        button.setText(label);
        // Each button opens its screen directly, without probing a card.
        button.setOnClickListener(view -> startActivity(new Intent(this, screen)));
        form.addView(button);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_VERSION, Menu.NONE, "バージョン情報");
        menu.add(Menu.NONE, MENU_NFC_MODE, Menu.NONE, "NFCモード");
        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_VERSION:
                // Both dialogs are shown through the platform FragmentManager, under the tags
                // version and nfc_mode.
                new InfoDialogFragment(0).show(getFragmentManager(), "version");
                return true;
            case MENU_NFC_MODE:
                new NfcModeFragment().show(getFragmentManager(), "nfc_mode");
                return true;
            default:
                // Unknown ids fall back to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Probes the card's type (StatusUtil's codes) and opens its reader screen.
     */
    @Override
    public void handleTag(Tag tag) {
        // type is final and set only inside the try; the catch returns, so the code after the try
        // runs only when the probe succeeded.
        final int type;
        showReading();
        try {
            type = new CardChannel(tag).detectCardType();
        } catch (Exception e) {
            showError("エラー", e.getMessage());
            return;
        } finally {
            // The indicator is dismissed before any label is shown or screen opened, whether the
            // probe succeeded or failed.
            dismissReading();
        }
        final String label = StatusUtil.typeLabel(type);
        final Class<?> screen = readerScreen(type);
        // statusView is changed on the UI thread, and label and screen are computed beforehand so
        // the lambda captures only final values.
        runOnUiThread(() -> {
            statusView.setText("カードの種類: " + label);
            if (screen != null) {
                startActivity(new Intent(this, screen));
            }
        });
        // An unsupported type still updates the label, then shows an error naming it.
        if (screen == null) {
            showError("読み取れないカード", "このカードには対応していません (" + label + ")");
        }
    }

    /** The reader screen for a card type, or null when there is none. */
    private static Class<?> readerScreen(int type) {
        // Only codes 2, 4, 5 and 6 have screens; type 4 opens DLReaderActivity. JPKIReaderActivity
        // has no case here, so it is reached only through its button.
        switch (type) {
            case 2:
                return INReaderActivity.class;
            case 4:
                return DLReaderActivity.class;
            case 5:
                return EPReaderActivity.class;
            case 6:
                return RCReaderActivity.class;
            default:
                return null;
        }
    }
}
