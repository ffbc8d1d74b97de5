// Stand-in for androidx.fragment.app.DialogFragment (fragment, served only as an AAR): a dialog
// fragment on android.app.DialogFragment.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

/**
 * Subclasses build their dialog in createDialog(). dialog is the dialog while it exists, cancelable
 * whether it may be cancelled, host the host while the fragment is attached.
 */
public abstract class DialogFragment extends android.app.DialogFragment {
    public Dialog dialog;
    public boolean cancelable = true;
    public FragmentHostCallback host;

    /** Builds the dialog this fragment shows. */
    public abstract Dialog createDialog();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = new FragmentHostCallback((ComponentActivity) context);
    }

    /**
     * In androidx the default builds a dialog from the fragment's context and theme; here
     * createDialog must supply it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = createDialog();
        // The framework applies this to the dialog once the activity is created.
        setCancelable(cancelable);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
