package app.dialer.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.meltara.dialerwidget.ContactPicker;
import com.meltara.dialerwidget.MainActivity;
import com.meltara.dialerwidget.MainWidgetProvider;
import com.meltara.dialerwidget.R;

/**
 * One click listener class for several screens; kind says which views it serves:
 * 0 the picker panel's rows, 1 the picker's buttons, 2 the picker panel itself,
 * 3 the rows of the picker's contact list, 4 the buttons of MainActivity.
 */
public final class ClickHandler implements View.OnClickListener {
    public final Activity owner;
    public final int kind;

    public ClickHandler(Activity owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                // the tag is the row's index into contactList
                ContactPicker picker = (ContactPicker) owner;
                ContactEntry entry = (ContactEntry) picker.contactList.get(((Integer) view.getTag()).intValue());
                boolean wasChecked = entry.checked;
                entry.checked = !wasChecked;
                ((CheckBox) view.findViewById(R.id.entry_check)).setChecked(entry.checked);
                // Gets the state from before the toggle, not the new one.
                picker.widgetState.addOrUpdateContact(entry, wasChecked);
                break;
            }
            case 1: {
                ContactPicker picker = (ContactPicker) owner;
                int id = view.getId();
                if (id == R.id.btn_stored) {
                    // Passes 0 and true, where a contact row passes its contact id and false.
                    picker.populateList(picker.rootLayout, 0, true);
                } else if (id == R.id.btn_close) {
                    picker.finish();
                } else if (id == R.id.btn_clear_search) {
                    ((EditText) picker.findViewById(R.id.search_field)).setText("");
                }
                break;
            }
            case 2: {
                // same as the back key while the panel is shown
                ContactPicker picker = (ContactPicker) owner;
                // Hide, drop hidden entries and save before the redraw, so the redrawn rows show
                // the saved state.
                picker.setPanelVisible(false);
                picker.widgetState.removeHidden();
                picker.widgetState.savePreferences(picker);
                // invalidateViews rebuilds every row, so each checkbox is read again from the
                // store.
                picker.listView.invalidateViews();
                break;
            }
            case 3: {
                // the tag is the contact id
                ContactPicker picker = (ContactPicker) owner;
                picker.populateList(picker.rootLayout, ((Integer) view.getTag()).intValue(), false);
                break;
            }
            case 4: {
                MainActivity main = (MainActivity) owner;
                int id = view.getId();
                if (id == R.id.help) {
                    // widget id 0 opens the app's own settings
                    DialerUtils.openWidgetSettings(main, 0);
                } else if (id == R.id.mngContactsBtn) {
                    // With no app to view contacts, the click does nothing.
                    try {
                        main.startActivity(new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI));
                    } catch (ActivityNotFoundException e) {
                    }
                } else if (id == R.id.buy) {
                    main.launchPurchaseFlow(main);
                } else if (id == R.id.pinBtn) {
                    // getSystemService(Class) and requestPinAppWidget need API 26; a launcher that
                    // declines returns false, which is ignored here.
                    main.getSystemService(AppWidgetManager.class).requestPinAppWidget(new ComponentName(main, MainWidgetProvider.class), null, null);
                } else if (id >= 1000) {
                    // the buttons of the configured widgets have the id 1000 + widget id
                    DialerUtils.openWidgetSettings(main, id - 1000);
                }
                break;
            }
        }
    }
}
