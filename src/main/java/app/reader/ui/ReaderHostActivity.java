/*
 * Every screen that reads a card extends this activity. It handles the NFC lifecycle, offers
 * dialog and form helpers, and sends primary action modes to a delegate. In onResume it either
 * turns on reader mode with a callback or takes the tag from the launch intent. onPause turns
 * reader mode off again. The mode is read once in onCreate, so a new nfc_mode only takes effect
 * once the activity is created again.
 */
package app.reader.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

/**
 * The base of every screen. A card reaches handleTag as the saved nfc_mode says: in reader mode
 * (0) through NfcReaderCallback on the NFC thread, in intent mode (1) from the NFC intent that
 * started or resumed the screen, on the UI thread. The helpers below post their UI work to the UI
 * thread, so handleTag may call them from either.
 * A primary action mode runs through app.ui.ActionBarDelegate, in a context view over the content
 * (the window's own action bar stays).
 */
public abstract class ReaderHostActivity extends ComponentActivity {
    /**
     * These values are what NfcModeFragment stores under nfc_mode and what onCreate reads back.
     */
    public static final int NFC_MODE_READER = 0;
    public static final int NFC_MODE_INTENT = 1;

    public int nfcMode;
    /**
     * Compared by identity in onResume, so the same intent object is never passed to handleTag
     * twice.
     */
    private Intent handledIntent;
    /**
     * Written and cleared only inside runOnUiThread blocks, so it is only touched on the UI
     * thread.
     */
    private InfoDialogFragment readingDialog;
    private app.ui.ActionBarDelegate actionBarDelegate;

    /**
     * Reads the card held to this screen.
     */
    public abstract void handleTag(Tag tag);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfcMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("nfc_mode", NFC_MODE_READER);
        ActionBar actionBar = getActionBar();
        // The up arrow appears only when another activity of the task lies beneath this one. The
        // task root has nothing to go up to.
        if (actionBar != null && !isTaskRoot()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        // A device without NFC gives no adapter and no card.
        if (adapter == null) {
            return;
        }
        if (nfcMode == NFC_MODE_INTENT) {
            // In intent mode, a card arrives as a new intent. That intent is stored by onNewIntent
            // and read a few lines below.
            ReaderUtils.startNfcReader(adapter, this);
            // Each NFC intent is handled once; one without a tag reaches handleTag as null.
            Intent intent = getIntent();
            // onResume runs again after every pause, for example after a dialog or a screen-off.
            // Without the identity check the same tag would be read again each time.
            if (intent != handledIntent && isTagIntent(intent)) {
                handledIntent = intent;
                handleTag((Tag) NfcIntentUtils.getTagFromIntent(intent));
            }
        } else {
            // An empty Bundle passes no extra reader-mode options. Tags reach handleTag through
            // NfcReaderCallback on the NFC thread.
            ReaderUtils.startNfcReaderWithExtras(adapter, this, new NfcReaderCallback(this), new Bundle());
        }
    }

    @Override
    protected void onPause() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // Reader mode is turned off on every pause, whichever mode is set, so this screen
            // stops taking cards while it is not in the foreground.
            adapter.disableReaderMode(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume follows and takes the tag from it.
        setIntent(intent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Only primary modes go to the delegate. Floating modes, such as text-selection toolbars,
        // keep the framework's own handling.
        if (type != ActionMode.TYPE_PRIMARY) {
            return super.onWindowStartingActionMode(callback, type);
        }
        // Created on first use, then reused for every later primary action mode of this activity.
        if (actionBarDelegate == null) {
            actionBarDelegate = new app.ui.ActionBarDelegate(this);
        }
        return actionBarDelegate.onWindowStartingActionMode(callback);
    }

    private static boolean isTagIntent(Intent intent) {
        String action = intent.getAction();
        return NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts as a back press instead of starting a parent activity.
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the reading dialog until dismissReading is called. */
    public void showReading() {
        runOnUiThread(() -> {
            readingDialog = new InfoDialogFragment(1);
            readingDialog.show(getFragmentManager(), "reading");
        });
    }

    public void dismissReading() {
        // The null check makes a repeated dismiss, or one without a matching showReading, do
        // nothing. dismissAllowingStateLoss lets it run even after the activity has saved its
        // state.
        runOnUiThread(() -> {
            if (readingDialog != null) {
                readingDialog.dismissAllowingStateLoss();
                readingDialog = null;
            }
        });
    }

    /** Shows an error in a dialog on the UI thread. */
    public void showError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("閉じる", null);
        runOnUiThread(new DeferredAction(1, builder));
    }

    /** Empties a field (a PIN after a failed try) on the UI thread. */
    public void clearField(TextView field) {
        runOnUiThread(new DeferredAction(0, field));
    }

    /** The back press, on the UI thread (the action bar's up button comes here). */
    public void goBack() {
        runOnUiThread(new DeferredAction(2, this));
    }

    /** A vertical form with a prompt, set as this screen's content. */
    protected LinearLayout setFormContent(String prompt) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. For example, at density 2.0 the padding is 32 px, and at 1.5
        // it is 24 px. The cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);
        TextView promptView = new TextView(this);
        promptView.setText(prompt);
        form.addView(promptView);
        setContentView(form);
        return form;
    }

    /** Adds a labelled text field to a form. */
    protected EditText addField(LinearLayout form, String label, int inputType) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        form.addView(labelView);
        EditText field = new EditText(this);
        field.setInputType(inputType);
        // A single-line field keeps the Enter key from adding line breaks to a value such as a
        // PIN.
        field.setSingleLine(true);
        form.addView(field);
        return field;
    }
}
