/*
 * Lets the user choose which phone numbers, emails and app data rows of device contacts belong to
 * one home-screen dialer widget. onCreate reads the NUMBER, WIDGETID and DIALERNUMBER extras,
 * loads every contact sorted by display name into a ContactAdapter, and opens a ContactWidgetStore
 * for that widget. Contacts named in the semicolon-separated NUMBER extra start out selected.
 * populateList fills a draggable panel either with the widget's saved entries or with one
 * contact's data rows. Row clicks, the back key and onDestroy save the selection through the
 * shared widgetState, so onCreate must have set widgetState before any of them run.
 */
package com.meltara.dialerwidget;

import listener.ViewSwapListener;

import app.dialer.widget.ClickHandler;
import app.dialer.widget.ContactAdapter;
import app.dialer.widget.ContactEntry;
import app.dialer.widget.ContactWidgetStore;
import app.dialer.widget.DialerUtils;
import app.dialer.widget.DragState;
import app.dialer.widget.DragTouchListener;
import app.dialer.widget.SearchWatcher;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ContactPicker extends Activity {
   /**
    * Entries shown in the open panel, in row order; each row's tag is its index here, and it is
    * null when the contact's data query failed.
    */
   public ArrayList contactList;
   /**
    * True when the panel was built from the widget's saved entries; such rows show the contact
    * name, a drag handle and a photo or letter avatar.
    */
   public boolean byName;
   public int widgetId;
   public ContactWidgetStore widgetState;
   public String dialerNumber;
   /**
    * Mirrors the panel's visibility and is changed only by setPanelVisible; onKeyDown reads it to
    * decide whether back closes the panel.
    */
   public boolean panelVisible;
   public ContactPicker activity;
   public LayoutInflater inflater;
   public LinearLayout rootLayout;
   public String number;
   public boolean darkTheme;
   public ListView listView;
   public Cursor cursor;
   public ContactAdapter adapter;
   /**
    * Each view with one of these ids in rootLayout gets buttonClickListener in onCreate; ids with
    * no view are skipped.
    */
   public final int[] buttonIds = new int[]{2131099687, 2131099704, 2131099769};
   public String filterText = "";
   /**
    * One listener, in mode 0, is shared by every panel row; rows are told apart by their Integer
    * position tag.
    */
   public final ClickHandler rowClickListener = new ClickHandler(this, 0);
   public final ClickHandler buttonClickListener = new ClickHandler(this, 1);

   /**
    * A click listener is attached only when the panel is shown.
    */
   public final void setPanelVisible(boolean visible) {
      // GONE removes the panel from layout, so hiding it also frees its space.
      DialerUtils.setChildrenVisibility(rootLayout, new int[]{2131099713}, visible ? View.VISIBLE : View.GONE);
      if(visible) {
         // A new mode 2 handler replaces any earlier one each time the panel is shown.
         rootLayout.findViewById(2131099713).setOnClickListener(new ClickHandler(this, 2));
      }

      // Set last, so onKeyDown sees the state the views are actually in.
      panelVisible = visible;
   }

   /**
    * Builds contactList, then shows it as panel rows inside the DragLinearLayout found in view.
    * contactId is read only when fromWidget is false. An empty or null list hides the panel
    * instead. A single entry read from the contact's data is toggled and saved directly, and no
    * panel is shown.
    */
   public final void populateList(View view, int contactId, boolean fromWidget) {
      if(fromWidget) {
         // copy the widget's entries that belong to the dialer number
         ArrayList entries = new ArrayList();
         ArrayList contacts = this.widgetState.contacts;
         int size = contacts.size();
         int index = 0;
         while(index < size) {
            ContactEntry source = (ContactEntry)contacts.get(index);
            index++;
            String sourceKey = source.dialerNumber;
            // A null dialerNumber matches no entry, because equals(null) is false, so the panel
            // would stay hidden.
            if(sourceKey != null && sourceKey.equals(dialerNumber)) {
               ContactEntry copy = new ContactEntry();
               copy.number = source.number;
               copy.type = source.type;
               copy.packageName = source.packageName;
               copy.dataKind = source.dataKind;
               copy.mimeType = source.mimeType;
               copy.id = source.id;
               copy.dialerNumber = source.dialerNumber;
               copy.personId = source.personId;
               copy.name = source.name;
               copy.formattedNumber = source.formattedNumber;
               // Saved entries are already part of the widget, so their copies start checked.
               copy.checked = true;
               copy.numberTypeLabel = source.numberTypeLabel;
               copy.numberType = source.numberType;
               entries.add(copy);
            }
         }

         this.contactList = entries;
      } else {
         // Stays null if the query throws, and the panel is then hidden below.
         ArrayList entries = null;
         readData: {
            Cursor dataCursor;
            try {
               // Keeps this contact's rows that have a non-empty data3 or data5, or that are
               // emails or phone numbers. Super-primary rows come first, so they win the duplicate
               // checks below.
               dataCursor = this.activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "contact_id=" + contactId + " AND (data3<>'' OR (data5 <> '' OR mimetype='vnd.android.cursor.item/email_v2' OR mimetype='vnd.android.cursor.item/phone_v2'))", null, "is_super_primary DESC");
            } catch (Exception e) {
               break readData;
            }

            entries = new ArrayList();
            // A null cursor leaves an empty list, which also hides the panel.
            if(dataCursor != null) {
               if(dataCursor.getCount() > 0) {
                  // Normalized forms of the phone and app numbers kept so far, used to drop
                  // repeats of a phone number.
                  ArrayList seenNumbers = new ArrayList();
                  while(dataCursor.moveToNext()) {
                     if(DialerUtils.getStringColumn(dataCursor, "mimetype").equals("vnd.android.cursor.item/email_v2")) {
                        ContactEntry entry = new ContactEntry();
                        entry.number = DialerUtils.getStringColumn(dataCursor, "data1");
                        int subtype = DialerUtils.getIntColumn(dataCursor, "data2");
                        entry.numberType = subtype;
                        // Emails get dataKind 1 and type 1, which later selects the fixed email
                        // icon.
                        entry.dataKind = 1;
                        String labelText = DialerUtils.resolveLabelText(this.activity, subtype, 1, DialerUtils.getStringColumn(dataCursor, "data3"));
                        entry.numberTypeLabel = labelText;
                        entry.formattedNumber = entry.number;
                        entry.name = labelText;
                        entry.type = 1;
                        entry.personId = DialerUtils.getIntColumn(dataCursor, "contact_id");
                        if(this.widgetState.containsContact(entry, false)) {
                           entry.checked = true;
                        }

                        // Duplicates are judged by ContactEntry's equals, and a duplicate email is
                        // dropped. Kept emails are appended after the earlier entries.
                        if(entries.indexOf(entry) == -1) {
                           entries.add(entry);
                        }
                        continue;
                     }

                     String rawNumber = DialerUtils.getStringColumn(dataCursor, "data1");
                     String displayNumber = DialerUtils.normalizePhoneList(rawNumber, false);
                     // The second argument selects the normalized form; that form is used only for
                     // the duplicate check, while the display form becomes entry.number.
                     String normalizedNumber = DialerUtils.normalizePhoneList(rawNumber, true);
                     String mimeType = DialerUtils.getStringColumn(dataCursor, "mimetype");
                     String label = DialerUtils.getStringColumn(dataCursor, "data3");
                     int kind;
                     // data rows with a mime type from another app
                     if(mimeType != null && (mimeType.startsWith("vnd.android.cursor.item/vnd.") || mimeType.startsWith("vnd.android.cursor.item/com.")) && !DialerUtils.isPhoneNumberCandidate(label)) {
                        kind = 5;
                     } else {
                        kind = 0;
                     }

                     ContactEntry entry;
                     // App rows (kind 5) are always kept. Other rows are dropped unless their mime
                     // type is phone_v2, the number passes isPhoneNumberCandidate, and its
                     // normalized form is non-null and not yet seen. Two phone rows that normalize
                     // alike keep only the first one read.
                     if(kind != 5 && (mimeType == null || !mimeType.equals("vnd.android.cursor.item/phone_v2") || !DialerUtils.isPhoneNumberCandidate(rawNumber) || seenNumbers.contains(normalizedNumber) || normalizedNumber == null)) {
                        entry = null;
                     } else {
                        entry = new ContactEntry();
                        entry.number = displayNumber;
                        entry.numberType = DialerUtils.getIntColumn(dataCursor, "data2");
                        // With no data3 label, the label falls back to the data4 column.
                        if(label == null) {
                           label = DialerUtils.getStringColumn(dataCursor, "data4");
                        }

                        String displayName;
                        // Phone numbers are formatted for display, while app rows show their data2
                        // text instead.
                        if(kind != 5) {
                           displayName = DialerUtils.formatNumberForDisplay(entry.number, true);
                        } else {
                           displayName = DialerUtils.getStringColumn(dataCursor, "data2");
                        }

                        entry.formattedNumber = displayName;
                        // A display text that is null or shorter than 3 characters, such as "" or
                        // "ab", falls back to the plain display number.
                        if(displayName == null || displayName.length() < 3) {
                           entry.formattedNumber = displayNumber;
                        }

                        entry.personId = DialerUtils.getIntColumn(dataCursor, "contact_id");
                        entry.numberTypeLabel = label;
                        entry.name = label;
                        entry.type = kind;
                        entry.packageName = DialerUtils.getStringColumn(dataCursor, "account_type");
                        entry.mimeType = mimeType;
                        int idColumn = dataCursor.getColumnIndex("_id");
                        // Rows without an _id column get id 0.
                        entry.id = (int)(idColumn != -1 ? dataCursor.getLong(idColumn) : 0L);
                        entry.dataKind = DialerUtils.getContactDataKind(entry.mimeType);
                     }

                     if(entry != null) {
                        // The key is recomputed from entry.number, the display form, which matches
                        // the normalized key checked above for rows read the same way.
                        seenNumbers.add(DialerUtils.normalizePhoneList(entry.number, true));
                        // app entries go to the end, phone numbers to the front
                        int position = entry.type == 5 ? entries.size() : 0;
                        // An entry the widget already holds starts checked.
                        if(this.widgetState.containsContact(entry, false)) {
                           entry.checked = true;
                        }

                        entries.add(position, entry);
                     }
                  }
               }

               // Closed only when the query returned a cursor; a thrown query never opened one.
               dataCursor.close();
            }
         }

         this.contactList = entries;
      }

      ArrayList result = this.contactList;
      if(result != null && result.size() > 0) {
         // With one entry from a contact there is nothing to choose, so its checked state flips at
         // once. wasChecked tells the store whether to add or drop it, then the store is pruned
         // and saved, and the contacts list redraws to show the change.
         if(this.contactList.size() == 1 && !fromWidget) {
            ContactEntry single = (ContactEntry)this.contactList.get(0);
            boolean wasChecked = single.checked;
            single.checked = !wasChecked;
            this.widgetState.addOrUpdateContact(single, wasChecked);
            this.widgetState.removeHidden();
            this.widgetState.savePreferences(this.activity);
            listView.invalidateViews();
            return;
         }

         // Decides, for every row below, whether the name, drag handle and photo avatar are shown.
         this.byName = fromWidget;
         DragLinearLayout layout = (DragLinearLayout)view.findViewById(2131099648);
         // Drops rows from any earlier panel before rebuilding.
         layout.removeAllViews();
         ArrayList entries = this.contactList;
         int size = entries.size();
         int index = 0;
         int position = 0;
         while(index < size) {
            ContactEntry entry = (ContactEntry)entries.get(index);
            index++;
            View itemView = inflater.inflate(2131230724, null);
            View rowView = itemView.findViewById(2131099740);
            DialerUtils.setClickListeners(itemView, new int[]{2131099740}, rowClickListener);
            rowView.setBackgroundResource(darkTheme ? 2131034165 : 2131034168);
            // rowClickListener maps a clicked row back to contactList through this tag.
            rowView.setTag(Integer.valueOf(position));
            // The label is resolved from the entry's number type, kind and stored label, the same
            // way as for emails above.
            String labelText = DialerUtils.resolveLabelText(this.activity, entry.numberType, entry.type, entry.numberTypeLabel);
            DialerUtils.setViewText(itemView, 2131099738, entry.formattedNumber);
            DialerUtils.setViewText(itemView, 2131099739, labelText);
            ((CheckBox)itemView.findViewById(2131099708)).setChecked(entry.checked);
            int nameVisibility = View.GONE;
            String contactName;
            if(this.byName) {
               contactName = "";
               // The name is looked up separately for each row through the contact's URI, built
               // from personId.
               Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, entry.personId);
               Cursor nameCursor = null;
               try {
                  nameCursor = this.activity.getContentResolver().query(uri, new String[]{"display_name"}, null, null, null);
               } catch (Exception e) {
                  // the name stays empty when the lookup fails
               }

               if(nameCursor != null) {
                  try {
                     if(nameCursor.moveToFirst()) {
                        contactName = DialerUtils.getStringColumn(nameCursor, "display_name");
                     }
                  } finally {
                     // The cursor is closed even if reading display_name throws.
                     nameCursor.close();
                  }
               }

               DialerUtils.setViewText(itemView, 2131099737, contactName);
               int tintColor;
               if(darkTheme) {
                  // Drag handle tint chosen to match the theme.
                  tintColor = -3092272;
               } else {
                  tintColor = -12566464;
               }

               ImageView dragHandleImage = (ImageView)itemView.findViewById(2131099719);
               if(dragHandleImage != null) {
                  dragHandleImage.setImageResource(2131034118);
                  if(tintColor != 0) {
                     dragHandleImage.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
                     dragHandleImage.setImageTintList(ColorStateList.valueOf(tintColor));
                  }
               }
            } else {
               // Rows from a contact's own data cannot be reordered, so their drag handle is
               // hidden.
               DialerUtils.setChildrenVisibility(itemView, new int[]{2131099719}, View.GONE);
               contactName = null;
            }

            if(this.byName) {
               nameVisibility = View.VISIBLE;
            }

            DialerUtils.setChildrenVisibility(itemView, new int[]{2131099737}, nameVisibility);
            Bitmap icon;
            // Only app rows that carry an account type get that app's icon.
            if(entry.type == 5 && entry.packageName != null) {
               icon = DialerUtils.getAppIcon(this.activity, entry.packageName);
            } else {
               icon = null;
            }

            ImageView iconView = (ImageView)itemView.findViewById(2131099742);
            if(iconView != null) {
               if(icon != null) {
                  iconView.setImageBitmap(icon);
               } else {
                  int kind = entry.type;
                  int iconResource;
                  // Emails get a fixed icon in either mode. Phone rows get a fixed icon only
                  // outside byName mode. App rows whose icon could not be loaded get no fixed
                  // icon.
                  if(kind != 0) {
                     if(kind == 1) {
                        iconResource = 2131034149;
                     } else {
                        iconResource = -1;
                     }
                  } else if(!this.byName) {
                     iconResource = 2131034120;
                  } else {
                     iconResource = -1;
                  }

                  Bitmap avatar;
                  if(iconResource != -1) {
                     // Only email entries, and phone numbers outside the byName mode, get a fixed
                     // resource icon, resized to iconSize.
                     avatar = DialerUtils.resizeSquare(BitmapFactory.decodeResource(this.activity.getResources(), iconResource), this.widgetState.iconSize);
                  } else if(kind == 0 && this.byName) {
                     avatar = DialerUtils.loadContactPhoto(this.activity, entry.personId);
                     if(avatar == null) {
                        // no photo: draw a letter avatar
                        avatar = this.widgetState.createLetterAvatar(ContactWidgetStore.getItemColor(this.activity, entry.personId), DialerUtils.stripPrefix(contactName, DialerUtils.getNamePrefix(this.activity, entry.personId)), this.widgetState.avatarSizePx);
                     }
                  } else {
                     avatar = null;
                  }

                  // Every non-app-icon case, including a null avatar, passes through roundBitmap
                  // with the store's corner setting.
                  iconView.setImageBitmap(this.widgetState.roundBitmap(avatar, this.widgetState.roundCorners, true));
               }
            }

            // The handle is looked up before the row is added, and the row is added before the
            // parent check below.
            View dragHandle = itemView.findViewById(2131099719);
            layout.addView(itemView);
            if(dragHandle == null) {
               throw new IllegalArgumentException("Draggable children and their drag handles must not be null.");
            }

            // Drag state is keyed by child index, and rows are added in list order, so the key
            // equals the row's position tag.
            if(layout == itemView.getParent()) {
               dragHandle.setOnTouchListener(new DragTouchListener(layout, itemView));
               layout.draggableChildren.put(layout.indexOfChild(itemView), new DragState());
            } else {
               Log.e("DragLinearLayout", itemView + " is not a child, cannot make draggable.");
            }

            position++;
         }

         // Gives the layout the ScrollView that holds it, for use while a row is dragged.
         layout.setContainerScrollView((ScrollView)this.rootLayout.findViewById(2131099766));
         // Row swaps made by dragging are reported to a ViewSwapListener built with this activity.
         layout.setOnViewSwapListener(new ViewSwapListener(6, this));
         this.rootLayout.findViewById(2131099712).setBackgroundResource(darkTheme ? 2131034113 : 2131034116);
         // Makes the view non-clickable while the panel is open.
         this.rootLayout.findViewById(2131099712).setClickable(false);
         setPanelVisible(true);
      } else {
         setPanelVisible(false);
      }
   }

   /**
    * Activity results are ignored.
    */
   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // The title bar is turned off; this must be requested before setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);
      // The theme is chosen from dark mode and applied before setContentView, so the layout
      // inflates with it.
      darkTheme = DialerUtils.isDarkMode(this);
      setTheme(darkTheme ? 2131558404 : 2131558403);
      ContentResolver contentResolver = getContentResolver();
      setContentView(2131230747);
      this.activity = this;
      // "layout_inflater" is the system service name of LayoutInflater; the inflater is used to
      // build the panel rows.
      this.inflater = (LayoutInflater)getSystemService("layout_inflater");
      this.rootLayout = (LinearLayout)findViewById(2131099750);
      // The panel starts hidden until populateList shows it.
      setPanelVisible(false);
      ListView list = (ListView)findViewById(2131099709);
      this.listView = list;
      // Without the list view none of the setup below runs, and the activity shows its bare
      // layout.
      if(list != null) {
         // A fully transparent cache hint and no divider keep the list's own row backgrounds.
         list.setCacheColorHint(Color.parseColor("#00000000"));
         this.listView.setDivider(null);
         View root = this.rootLayout;
         for(int index = 0; index < this.buttonIds.length; index++) {
            View button = root.findViewById(this.buttonIds[index]);
            if(button != null) {
               ClickHandler listener = this.buttonClickListener;
               if(listener != null) {
                  button.setOnClickListener(listener);
               }
            }
         }

         try {
            // All contacts, only their id and display name, sorted with the locale's collation.
            this.cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "display_name"}, null, null, "display_name COLLATE LOCALIZED ASC");
         } catch (Exception e) {
            // Without a contacts cursor there is nothing to pick, so the activity closes;
            // onDestroy still runs its widget update.
            finish();
            return;
         }

         this.adapter = new ContactAdapter(this, this.cursor);
         this.adapter.darkTheme = this.darkTheme;
         this.rootLayout.findViewById(2131099751).setBackgroundResource(darkTheme ? 2131034165 : 2131034168);
         // Mode 3 handles clicks on the contact rows of the main list.
         this.adapter.clickListener = new ClickHandler(this, 3);
         this.number = null;
         Intent intent = getIntent();
         if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
               this.number = extras.getString("NUMBER");
               // A WIDGETID of -1, or no WIDGETID in the extras, ends the activity below. With no
               // extras at all, widgetId keeps its default of 0.
               this.widgetId = extras.getInt("WIDGETID", -1);
               this.dialerNumber = extras.getString("DIALERNUMBER");
            }
         }

         // finish() alone does not stop onCreate, so the return is needed to skip the setup that
         // needs a widget.
         if(this.widgetId == -1) {
            finish();
            return;
         }

         // The adapter and the panel share this one store, so a change made through either is
         // saved together.
         ContactWidgetStore store = new ContactWidgetStore(this.activity, this.widgetId, false);
         this.widgetState = store;
         this.adapter.widgetState = store;
         // The store is given the dialer number as its filterNumber.
         store.filterNumber = this.dialerNumber;
         if(this.number != null && this.number.length() > 0) {
            // For example "555;777" gives two lookups. Each id found is stored as a string in the
            // adapter's selectedIds, and a negative id means no match and is skipped.
            String[] parts = this.number.split(";");
            for(int index = 0; index < parts.length; index++) {
               int id = DialerUtils.lookupContactId(this.adapter.context, parts[index]);
               if(id >= 0) {
                  this.adapter.selectedIds.add(Long.toString(id));
               }
            }
         }

         // The adapter is attached only after selectedIds is filled, so the first draw already
         // shows the preselection.
         this.listView.setAdapter(this.adapter);
         ((EditText)findViewById(2131099767)).addTextChangedListener(new SearchWatcher(this));
      }
   }

   @Override
   public final void onDestroy() {
      // cursor is null when onCreate got no contacts cursor.
      if(this.cursor != null) {
         this.cursor.close();
      }

      // Runs on every destroy, including the early finish paths, with whatever widgetId holds at
      // that point.
      DialerUtils.sendWidgetUpdate(this.activity, this.widgetId, true);
      super.onDestroy();
   }

   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      // back key closes the entry panel first
      if(keyCode == KeyEvent.KEYCODE_BACK && this.panelVisible) {
         // Back with the panel open does the same prune, save and redraw as a direct toggle. It
         // returns true, which keeps the activity open.
         setPanelVisible(false);
         this.widgetState.removeHidden();
         this.widgetState.savePreferences(this.activity);
         this.listView.invalidateViews();
         return true;
      }

      // With the panel closed, back falls through to the default handling, which closes the
      // activity.
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public final void onPause() {
      super.onPause();
   }

   @Override
   public final void onResume() {
      super.onResume();
   }
}
