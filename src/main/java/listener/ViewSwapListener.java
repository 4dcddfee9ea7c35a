package listener;

import android.view.View;

import app.dialer.widget.ContactEntry;
import app.dialer.widget.ContactWidgetStore;

import com.meltara.dialerwidget.ContactPicker;
import com.meltara.dialerwidget.R;

import java.util.ArrayList;

/**
 * Hears the trades of the picker's DragLinearLayout and keeps the picker's list and the stored
 * entries in the order of the rows, so the widget lists the stored entries in that order.
 */
public final class ViewSwapListener {
    public final ContactPicker picker;

    // kind is the number the picker passes (6); nothing depends on it
    public ViewSwapListener(int kind, ContactPicker picker) {
        this.picker = picker;
    }

    /**
     * Both indices must be valid in contactList, or get throws before anything is swapped.
     */
    public void onSwap(View firstView, int firstIndex, View secondView, int secondIndex) {
        ArrayList list = picker.contactList;
        ContactEntry first = (ContactEntry) list.get(firstIndex);
        ContactEntry second = (ContactEntry) list.get(secondIndex);
        list.set(firstIndex, second);
        list.set(secondIndex, first);
        // a row's tag is its index into contactList
        firstView.findViewById(R.id.entry_row).setTag(Integer.valueOf(secondIndex));
        secondView.findViewById(R.id.entry_row).setTag(Integer.valueOf(firstIndex));

        ContactWidgetStore store = picker.widgetState;
        ArrayList stored = store.contacts;
        // Stored entries are matched by content and swapped at their own positions. Both must be
        // stored, or indexOf gives -1 and set throws.
        ContactEntry storedFirst = store.findContact(first);
        ContactEntry storedSecond = store.findContact(second);
        int storedFirstIndex = stored.indexOf(storedFirst);
        int storedSecondIndex = stored.indexOf(storedSecond);
        stored.set(storedFirstIndex, storedSecond);
        stored.set(storedSecondIndex, storedFirst);
        // Saved on every swap, so the widget lists the new order while the picker is still open.
        store.savePreferences(picker);
    }
}
