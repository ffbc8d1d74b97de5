// Stand-in for androidx.fragment.app.DialogFragment (named c_2 in the first commit; fragment,
// served only as an AAR): a dialog fragment on android.app.DialogFragment.
package androidx.fragment.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Subclasses build their dialog in m(). V_3 is the dialog while it exists, S whether it may be
 * cancelled, s the host while the fragment is attached.
 */
public abstract class c_2 extends android.app.DialogFragment {
    public Dialog V_3;
    public boolean S = true;
    public FragmentHostCallback s;

    /** Builds the dialog this fragment shows. */
    public abstract Dialog m();

    /** The activity the fragment is attached to. */
    public final Activity h() {
        return getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        s = new FragmentHostCallback((androidx.activity.c_2) context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        V_3 = m();
        // The framework applies this to the dialog once the activity is created.
        setCancelable(S);
        return V_3;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        V_3 = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        s = null;
    }
}
