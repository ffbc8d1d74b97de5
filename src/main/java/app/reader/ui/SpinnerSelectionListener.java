/*
 * Keeps three of the activity's text fields in step with a spinner. When an item is selected, its
 * item id indexes three parallel label lists, and the matching entry from each list is shown in
 * the field paired with that list.
 */
package app.reader.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.osstech.jeidreader.EPReaderActivity;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final EPReaderActivity activity;
    public final ArrayList primaryLabels;
    public final ArrayList secondaryLabels;
    public final ArrayList tertiaryLabels;

    public SpinnerSelectionListener(EPReaderActivity activity, ArrayList primaryLabels, ArrayList secondaryLabels, ArrayList tertiaryLabels) {

        this.activity = activity;
        this.primaryLabels = primaryLabels;
        this.secondaryLabels = secondaryLabels;
        this.tertiaryLabels = tertiaryLabels;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The selected item id, not the position, is the index, so ids must be 0-based positions
        // into the lists; e.g. id 2 shows the third entry of each, and an id past any list's size
        // throws IndexOutOfBoundsException.
        long selectedId = parent.getSelectedItemId();
        activity.primaryField.setText((CharSequence) primaryLabels.get((int) selectedId), TextView.BufferType.NORMAL);
        activity.secondaryField.setText((CharSequence) secondaryLabels.get((int) selectedId), TextView.BufferType.NORMAL);
        activity.tertiaryField.setText((CharSequence) tertiaryLabels.get((int) selectedId), TextView.BufferType.NORMAL);
    }

    /**
     * With no selection the fields keep the last labels shown.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {}
}
