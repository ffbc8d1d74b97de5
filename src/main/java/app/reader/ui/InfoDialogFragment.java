/*
 * Builds one of two AlertDialogs depending on mode. Mode 0 fills an inflated layout with version
 * and build labels and shows it with a title and a close button. Any other mode shows a
 * reading-in-progress dialog that tells the user not to remove the card and cannot be cancelled.
 */
package app.reader.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.co.osstech.jeidreader.R;

public final class InfoDialogFragment extends DialogFragment {
    public final int mode; // 0: ID reader version info, other: reading dialog

    public InfoDialogFragment(int mode) {
        this.mode = mode;
    }

    @Override
    public final AlertDialog createDialog() {
        switch (this.mode) {
            case 0: // バージョン情報表示
                View view = getActivity().getLayoutInflater().inflate(2131427356, null);

                ((TextView) view.findViewById(R.id.versionTextView)).setText("1.0.44");
                ((TextView) view.findViewById(R.id.commitTextView)).setText("20240807-full");

                return new AlertDialog.Builder(getActivity())
                        .setTitle("IDリーダー")
                        .setView(view)
                        .setPositiveButton("閉じる", null)
                        .create();

            default: // 読み取り中
                // Both the fragment's flag and any dialog that already exists are marked
                // non-cancelable, so back presses and outside taps cannot close it during a read.
                this.cancelable = false;  // 読み取り中ダイアログはキャンセルできない
                if (dialog != null) {
                    dialog.setCancelable(false);
                }
                view = getActivity().getLayoutInflater().inflate(2131427381, null);

                // No buttons are added, so the user has no control on this dialog.
                return new AlertDialog.Builder(getActivity())
                        .setTitle("読み取り中")
                        .setMessage("カードを離さないでください")
                        .setView(view)
                        .create();
        }
    }
}
