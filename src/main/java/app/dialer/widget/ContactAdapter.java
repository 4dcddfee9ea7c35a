/*
 * Binds the picker's contact cursor to list rows. filter() decides which cursor rows are visible,
 * and the count, item, id and view overrides translate each list position through positions before
 * calling the CursorAdapter base. Rows are inflated from the entry layout with three children
 * hidden, and each row is tagged with its contact id for the click listener. darkTheme,
 * clickListener and widgetState are read when rows are created or bound, so they have to be set
 * before the list is shown.
 */
package app.dialer.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltara.dialerwidget.ContactPicker;
import com.meltara.dialerwidget.R;

import java.util.ArrayList;

/**
 * The picker's list of contacts (cursor columns _id and display_name). Only the contacts whose
 * name matches the picker's filterText are listed: positions maps a list position to a cursor
 * position and is rebuilt on every notifyDataSetChanged.
 */
public final class ContactAdapter extends CursorAdapter {
    /**
     * Typed as ContactPicker because filter() reads its filterText.
     */
    public final ContactPicker context;
    public boolean darkTheme;
    public View.OnClickListener clickListener;
    public ContactWidgetStore widgetState;
    // contact ids, as strings, that are shown checked
    public final ArrayList<String> selectedIds = new ArrayList<String>();
    /**
     * Cursor positions of the matching rows, in cursor order; for example, list position 2 maps to
     * the cursor position of the third matching row.
     */
    public final ArrayList<Integer> positions = new ArrayList<Integer>();

    public ContactAdapter(ContactPicker context, Cursor cursor) {
        super(context, cursor, 0);
        this.context = context;
        // Builds positions for the initial cursor; without this, getCount would return 0 until the
        // first notifyDataSetChanged.
        filter();
    }

    private void filter() {
        positions.clear();
        Cursor cursor = getCursor();
        // A null cursor leaves positions empty, so the list shows nothing.
        if (cursor == null) return;
        // moveToPosition returns false past the last row, which ends the loop; a cursor of 5 rows
        // is scanned for i from 0 to 4.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            if (DialerUtils.matchesAllWords(DialerUtils.getStringColumn(cursor, "display_name"), context.filterText)) {
                positions.add(Integer.valueOf(i));
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Filtering has to come first so that the base class and the list see the new count.
        filter();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(positions.get(position).intValue());
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(positions.get(position).intValue());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base getView moves the cursor to the mapped position, then calls newView or
        // bindView.
        return super.getView(positions.get(position).intValue(), convertView, parent);
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.picker_entry, parent, false);
        // These children are hidden; the row uses only the text, check box and icon filled in by
        // bindView.
        DialerUtils.setChildrenVisibility(view, new int[]{R.id.drag_handle, R.id.entry_contact_name, R.id.entry_label}, View.GONE);
        view.setBackgroundResource(darkTheme ? R.drawable.row_background_dark : R.drawable.row_background_light);
        view.setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {
        int contactId = DialerUtils.getIntColumn(cursor, "_id");
        String name = DialerUtils.getStringColumn(cursor, "display_name");
        // The tag carries the contact id, which the row's click listener reads.
        view.setTag(Integer.valueOf(contactId));
        ((TextView) view.findViewById(R.id.entry_text)).setText(name);

        // checked when an entry of this contact is stored for the dialed number
        ContactEntry entry = new ContactEntry();
        // Only personId is filled in; this entry serves as the key passed to containsContact.
        entry.personId = contactId;
        ((CheckBox) view.findViewById(R.id.entry_check)).setChecked(widgetState.containsContact(entry, true) || selectedIds.contains(Integer.toString(contactId)));

        Bitmap avatar = DialerUtils.loadContactPhoto(context, contactId);
        // When there is no photo, a letter avatar is drawn from the contact's colour and from its
        // name with the getNamePrefix prefix stripped; both kinds of avatar are then rounded.
        if (avatar == null) {
            avatar = widgetState.createLetterAvatar(ContactWidgetStore.getItemColor(context, contactId), DialerUtils.stripPrefix(name, DialerUtils.getNamePrefix(context, contactId)), widgetState.avatarSizePx);
        }
        ((ImageView) view.findViewById(R.id.entry_icon)).setImageBitmap(widgetState.roundBitmap(avatar, widgetState.roundCorners, true));
    }
}
