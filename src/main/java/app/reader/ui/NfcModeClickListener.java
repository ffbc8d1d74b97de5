/*
 * Handles dialog button clicks for three actions chosen by the action code. Action 0 keeps the
 * clicked item index on the owning fragment, action 1 saves that index under "nfc_mode" and
 * restarts the hosting activity with its own intent, and any other code marks a CommandApdu as
 * done. Each branch casts owner to its own type, so the two constructor arguments must match.
 */
package app.reader.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.ui.ActivityLauncher;

public final class NfcModeClickListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick; owner must be of the type that branch casts to, or the cast
     * throws ClassCastException.
     */
    public final int action;
    public final Object owner;

    public NfcModeClickListener(int action, Object owner) {
        this.action = action;
        this.owner = owner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                ((NfcModeFragment) this.owner).selectedMode = which;
                return;
            case 1:
                // Store the chosen mode, then restart the activity with its own intent
                final NfcModeFragment fragment = (NfcModeFragment) this.owner;
                final SharedPreferences.Editor edit = fragment.preferences.edit();
                edit.putInt("nfc_mode", fragment.selectedMode);
                edit.apply();
                // The intent is read before finish so the relaunched activity gets the same launch
                // data.
                Intent intent = fragment.getActivity().getIntent();
                fragment.getActivity().finish();
                if (fragment.host == null) {
                    throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                }
                // Flag the launch as coming from a fragment while it is started
                fragment.host.activity.startedActivityFromFragment = true;
                try {
                    // A negative request code means no result comes back, so this is a plain
                    // restart.
                    if (Build.VERSION.SDK_INT < 16) {
                        fragment.host.activity.startActivityForResult(intent, -1);
                    } else {
                        ActivityLauncher.startActivityForResult(fragment.host.activity, intent, -1);
                    }
                    return;
                } finally {
                    // The finally resets the flag even when starting the activity throws.
                    fragment.host.activity.startedActivityFromFragment = false;
                }
            // Reached for any action other than 0 or 1.
            default:
                ((CommandApdu) this.owner).done = true;
                return;
        }
    }
}
