/*
 * On each edit, stores the full search text in the picker and refreshes the adapter, which
 * rebuilds its filtered positions from that text.
 */
package app.dialer.widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.meltara.dialerwidget.ContactPicker;

/**
 * Keeps the search field's text in the picker's filterText and refreshes the contact list.
 */
public final class SearchWatcher implements TextWatcher {
    public final ContactPicker picker;

    public SearchWatcher(ContactPicker picker) {
        this.picker = picker;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // filterText has to be set before the refresh, because the adapter reads it while
        // filtering.
        picker.filterText = s.toString();
        picker.adapter.notifyDataSetChanged();
    }
}
