/*
 * Shows the saved nfc_mode as the checked choice, and hands clicks on the list and on OK to
 * NfcModeClickListener. Cancel has no listener, so it only closes the dialog and changes nothing.
 */
package app.reader.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

/**
 * The NFC mode dialog: a single choice of the modes ReaderHostActivity knows. NfcModeClickListener
 * 0 records the choice, 1 saves it as nfc_mode and restarts the activity.
 */
public final class NfcModeFragment extends DialogFragment {
    /** The labels of the modes, indexed by their nfc_mode value. */
    static final String[] MODES = {"リーダーモード", "インテント"};

    /**
     * Starts as the saved mode and holds the index of the list entry last picked.
     */
    public int selectedMode;
    public SharedPreferences preferences;

    @Override
    public AlertDialog createDialog() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing preference counts as reader mode, so on first use the list opens with entry 0
        // checked. The index doubles as the mode value, so MODES must stay in the order
        // NFC_MODE_READER, NFC_MODE_INTENT.
        selectedMode = preferences.getInt("nfc_mode", ReaderHostActivity.NFC_MODE_READER);
        return new AlertDialog.Builder(getActivity())
                .setTitle("NFCモード")
                .setSingleChoiceItems(MODES, selectedMode, new NfcModeClickListener(0, this))
                .setPositiveButton("OK", new NfcModeClickListener(1, this))
                .setNegativeButton("キャンセル", null)
                .create();
    }
}
