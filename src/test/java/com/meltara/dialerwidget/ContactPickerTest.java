/*
 * Runs ContactPicker for one widget against three contacts, Anna with two numbers and the others
 * with one. It checks what the picker stores in the widget's preferences and what the grid widget
 * then lists. Rows are taken from the list adapter and from the DragLinearLayout panel that opens
 * for a contact with several numbers. Checking an entry stores it under the dialed number;
 * unchecking one from the panel first hides it, and back removes it. The tests also cover dragging
 * stored entries to reorder them and narrowing the list with the search field.
 */
package com.meltara.dialerwidget;

import static org.junit.Assert.*;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import app.dialer.widget.ContactEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {
    int widget;

    @Before
    public void setUp() {
        TestSupport.setUp();
        // Anna is row 0 and Boris row 1 in the picker list, as the tests below rely on.
        TestSupport.addContact("Anna Bell", false, "+1 650-555-1234", "+1 650-555-9876");
        TestSupport.addContact("Boris Orlov", false, "+7 495 123-45-67");
        TestSupport.addContact("Zoe Adams", false, "+44 20 7946 0000");
        widget = TestSupport.placeWidget();
    }

    ContactPicker open(String digits) {
        Intent intent = new Intent().putExtra("WIDGETID", widget).putExtra("DIALERNUMBER", digits);
        return Robolectric.buildActivity(ContactPicker.class, intent).setup().get();
    }

    View row(ContactPicker p, int position) {
        // A fresh row built by the adapter for this position, with no view to recycle.
        return p.listView.getAdapter().getView(position, null, p.listView);
    }

    static boolean checked(View row) {
        return ((CheckBox) row.findViewById(R.id.entry_check)).isChecked();
    }

    View panelRow(ContactPicker p, int index) {
        return ((DragLinearLayout) p.findViewById(R.id.drag_layout)).getChildAt(index);
    }

    void back(ContactPicker p) {
        // onKeyDown must report the back key as handled; here it closes the panel and drops hidden
        // entries.
        assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    SharedPreferences prefs() {
        return TestSupport.context().getSharedPreferences("DIALERWIDGETPREFS-" + widget, 0);
    }

    String[] widgetLists(String digits) {
        // Builds the widget's factory for the dialed digits and returns each row as name|number.
        GridWidgetService svc = Robolectric.setupService(GridWidgetService.class);
        RemoteViewsFactory f = svc.onGetViewFactory(new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra("DIALERNUMBER", digits));
        f.onCreate();
        f.onDataSetChanged();
        String[] texts = new String[f.getCount()];
        for (int i = 0; i < texts.length; i++) {
            View item = f.getViewAt(i).apply(TestSupport.context(), null);
            texts[i] = ((TextView) item.findViewById(R.id.item_name)).getText() + "|"
                    + ((TextView) item.findViewById(R.id.contact_number)).getText();
        }
        return texts;
    }

    @Test
    public void checkedEntryIsStoredForTheDialedNumberAndListedByTheWidget() {
        ContactPicker p = open("26");
        // Anna has two numbers, so clicking her row opens the panel with one row per number.
        row(p, 0).performClick();
        assertTrue(p.panelVisible);
        assertEquals(2, ((DragLinearLayout) p.findViewById(R.id.drag_layout)).getChildCount());
        View entry = panelRow(p, 0);
        entry.performClick();
        assertTrue(checked(entry));
        back(p);
        assertFalse(p.panelVisible);
        assertTrue(checked(row(p, 0)));
        String number = ((TextView) entry.findViewById(R.id.entry_text)).getText().toString();
        // The entry stored for 26 shows under 26 with its number labelled Mobile, but not under 2.
        assertArrayEquals(new String[]{"Anna Bell|Mobile: " + number, "New contact|26"}, widgetLists("26"));
        assertArrayEquals(new String[]{"New contact|2"}, widgetLists("2"));
        // The close button finishes the picker.
        p.findViewById(R.id.btn_close).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void storedEntriesShowCheckedAndUncheckingHidesThenRemoves() {
        ContactPicker p = open("26");
        row(p, 0).performClick();
        panelRow(p, 0).performClick();
        panelRow(p, 1).performClick();
        // A click on the panel's own background closes it.
        p.findViewById(R.id.picker_panel).performClick();
        assertFalse(p.panelVisible);
        // The second number went into slot 1, keyed by the dialed string; under 3, Anna shows
        // unchecked.
        assertEquals("26", prefs().getString("DIALERNUMBER1", null));
        assertFalse(checked(row(open("3"), 0)));

        ContactPicker q = open("26");
        // Reopened for 26, Anna shows checked because of her stored entries, and Boris stays
        // unchecked.
        assertTrue(checked(row(q, 0)));
        assertFalse(checked(row(q, 1)));
        row(q, 0).performClick();
        assertTrue(checked(panelRow(q, 1)));
        // Unchecking a stored entry only marks it hidden and the store still holds two; back then
        // removes it, clears slot 1 with CONTACT -1 and leaves the other number in slot 0.
        panelRow(q, 0).performClick();
        assertFalse(checked(panelRow(q, 0)));
        ContactEntry unchecked = (ContactEntry) q.contactList.get(0);
        assertTrue(q.widgetState.findContact(unchecked).hidden);
        assertEquals(2, q.widgetState.contacts.size());
        back(q);
        assertEquals(1, q.widgetState.contacts.size());
        assertEquals(-1, prefs().getInt("CONTACT1", 0));
        assertNotEquals(unchecked.number, prefs().getString("NUMBER0", null));
    }

    @Test
    public void contactWithOneNumberTogglesAtOnce() {
        ContactPicker p = open("26");
        // Boris has one number, so a click toggles at once without the panel and stores the number
        // with spaces and dashes removed; a second click clears slot 0.
        row(p, 1).performClick();
        assertFalse(p.panelVisible);
        assertTrue(checked(row(p, 1)));
        assertEquals("+74951234567", prefs().getString("NUMBER0", null));
        row(p, 1).performClick();
        assertFalse(checked(row(p, 1)));
        assertEquals(-1, prefs().getInt("CONTACT0", 0));
    }

    @Test
    public void draggingAStoredEntryReordersWhatTheWidgetLists() {
        ContactPicker p = open("26");
        row(p, 0).performClick();
        panelRow(p, 0).performClick();
        panelRow(p, 1).performClick();
        back(p);
        // before holds Anna's two numbers and New contact, in stored order.
        String[] before = widgetLists("26");
        p.findViewById(R.id.btn_stored).performClick();
        // The stored button fills the panel with the stored entries; idling the main looper lets
        // posted work run before the rows are read.
        ShadowLooper.idleMainLooper();
        View first = panelRow(p, 0);
        assertEquals("Anna Bell", ((TextView) first.findViewById(R.id.entry_contact_name)).getText().toString());
        View handle = first.findViewById(R.id.drag_handle);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // The move target is more than one row below the down point; with a 50-pixel row, the
        // finger goes from 100 to 160.
        int y = 100 + first.getHeight() + 10;
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, y, 0));
        // The dragged row is now second, and the swap reached the stored list: the widget lists
        // the two numbers exchanged.
        assertSame(first, panelRow(p, 1));
        assertArrayEquals(new String[]{before[1], before[0], before[2]}, widgetLists("26"));

        // Unchecking the moved entry and going back removes it, leaving the other number and New
        // contact.
        first.performClick();
        back(p);
        assertArrayEquals(new String[]{before[1], before[2]}, widgetLists("26"));
    }

    @Test
    public void searchNarrowsTheList() {
        ContactPicker p = open("26");
        EditText search = p.findViewById(R.id.search_field);
        // o matches Boris and Zoe but not Anna.
        search.setText("o");
        assertEquals(2, p.listView.getAdapter().getCount());
        // Both words must match, in either order, which leaves only Zoe Adams.
        search.setText("Ad Zo");
        assertEquals(1, p.listView.getAdapter().getCount());
        View zoe = row(p, 0);
        assertEquals("Zoe Adams", ((TextView) zoe.findViewById(R.id.entry_text)).getText().toString());
        zoe.performClick();
        // Clicking a one-number row in the filtered list stores it in slot 0.
        assertEquals("+442079460000", prefs().getString("NUMBER0", null));
        p.findViewById(R.id.btn_clear_search).performClick();
        // Clearing the search brings back all three contacts.
        assertEquals(3, p.listView.getAdapter().getCount());
    }
}
