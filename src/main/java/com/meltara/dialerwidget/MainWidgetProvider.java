/*
 * Runs a home-screen dialer widget. updateWidget builds a keypad, a number display and a contact
 * grid into RemoteViews, and gives each key a broadcast PendingIntent that comes back to
 * onReceive. onReceive edits the typed number, which each widget keeps in its own
 * "DIALERWIDGETPREFS-<id>" preferences under "phonenumber", and then calls updateWidget to redraw,
 * or it launches dialing, messaging, contact and settings screens. Grid item clicks arrive through
 * a shared click template and are routed by the "PERSON" code and other extras. Theme, colors and
 * icons computed in updateWidget are held in instance fields and in the static lastThemeMode,
 * which onReceive compares against to decide on a redraw.
 */
package com.meltara.dialerwidget;

import app.dialer.widget.ContactWidgetStore;
import app.dialer.widget.DialerUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The widget's AppWidgetProvider.
 */
public class MainWidgetProvider extends AppWidgetProvider {
    /**
     * Theme the widgets were last drawn with: 1 for dark, 0 for light, -1 before any draw. It is
     * static, so it outlives a provider instance, and onReceive redraws every widget whenever it
     * differs from the current instance's isDarkTheme.
     */
    public static int lastThemeMode = -1;

    /**
     * Undecoded icon bitmaps. updateWidget decodes each one from resources once per provider
     * instance and reuses it as the source for tinting.
     */
    public Bitmap sourceDialIcon;
    public Bitmap sourceCallIcon;
    public Bitmap sourceMessageIcon;
    /**
     * Set by the theme switch in updateWidget. A theme value outside 0..2 leaves the previous
     * value, which is false on a fresh instance.
     */
    public boolean isDarkTheme;

    /**
     * Tinted and resized copies of the source icons, rebuilt on every updateWidget call. The
     * disabled icon is the call icon in a fixed color that differs between dark and light themes.
     */
    public Bitmap scaledCallIcon;
    public Bitmap scaledMessageIcon;
    public Bitmap scaledDialIcon;
    public Bitmap scaledDisabledIcon;

    /**
     * Colors resolved from preferences for the current theme. dialColor is always the same as the
     * number key color.
     */
    public int callColor;
    public int messageColor;
    public int dialColor;

    /**
     * String resources for the twelve keypad cells in row order: indexes 0-8 are the digits one to
     * nine, 9 is star, 10 is zero and 11 is hash. onReceive treats index 11 as backspace, and
     * without bottom buttons the cell at index 9 sends code 12.
     */
    public final int[] keyLabelIds = {
            R.string.textone, R.string.texttwo, R.string.textthree,
            R.string.textfour, R.string.textfive, R.string.textsix,
            R.string.textseven, R.string.texteight, R.string.textnine,
            R.string.textstar, R.string.textzero, R.string.texthash
    };

    /** Only the first entry is read when the key layout is chosen. */
    public final boolean[] keyLayoutFlags = {
            true, true, true,
            true, true, true,
            true, true, true,
            false, true, false
    };

    /**
     * Letter strings shown under each key, looked up by the same cell index as keyLabelIds.
     * updateWidget picks this table unless the language setting is "ru".
     */
    public final int[] defaultLetterIds = {
            R.string.textoneletters, R.string.texttwoletters, R.string.textthreeletters,
            R.string.textfourletters, R.string.textfiveletters, R.string.textsixletters,
            R.string.textsevenletters, R.string.texteightletters, R.string.textnineletters,
            R.string.textzeroletters, R.string.textstarsymbol, R.string.texthashsymbol
    };

    /**
     * Same layout as defaultLetterIds, chosen when the shared language preference equals "ru". The
     * last three entries are the same resources as in the default table.
     */
    public final int[] russianLetterIds = {
            R.string.textoneletters_ru, R.string.texttwoletters_ru, R.string.textthreeletters_ru,
            R.string.textfourletters_ru, R.string.textfiveletters_ru, R.string.textsixletters_ru,
            R.string.textsevenletters_ru, R.string.texteightletters_ru, R.string.textnineletters_ru,
            R.string.textzeroletters, R.string.textstarsymbol, R.string.texthashsymbol
    };

    /**
     * Maps a background type to a drawable id. Types 1, 2 and 3 each pick a dark or light variant
     * by the dark flag; any other value, including 0, gives the transparent background. For
     * example, a stored "2" gives background_key_black when dark is true and background_key_gray
     * when it is false.
     */
    public static int getBackgroundStyle(SharedPreferences prefs, String pref, int backgroundType, boolean dark) {
        if (prefs != null) {
            // When prefs is given, the stored value replaces backgroundType, with "0" as the stored default.
            // The backgroundType argument only matters when prefs is null.
            backgroundType = (int) DialerUtils.getIntPreference(prefs, pref, "0");
        }

        switch (backgroundType) {
            case 1:
                return dark ? R.drawable.background_key_dark : R.drawable.background_key_light;

            case 2:
                return dark ? R.drawable.background_key_black : R.drawable.background_key_gray;

            case 3:
                return dark ? R.drawable.background_key_transparent_dark : R.drawable.background_key_transparent_light;

            default:
                return R.drawable.background_transparent;
        }
    }

    /**
     * Each widget instance has its own preferences file, so it keeps its own typed number. commit
     * writes synchronously, so the redraw that follows in onReceive reads the new value; its
     * boolean result is ignored.
     */
    public static void savePhoneNumber(int appWidgetId, Context context, String phoneNumber) {
        SharedPreferences prefs = context.getSharedPreferences("DIALERWIDGETPREFS-" + appWidgetId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("phonenumber", phoneNumber);
        editor.commit();
    }

    /**
     * When clear is true the number is emptied; otherwise its last character is dropped, so "5551"
     * becomes "555". A null or already empty number is left alone, and nothing is written.
     */
    public static void clearOrBackspace(Context context, int appWidgetId, String num, boolean clear) {
        if (num != null) {
            if (num.length() != 0) {
                if (clear) {
                    savePhoneNumber(appWidgetId, context, "");
                } else {
                    savePhoneNumber(appWidgetId, context, num.substring(0, num.length() - 1));
                }
            }
        }
    }

    /**
     * This method handles all the broadcast intents that the app widgets
     * generate. Clicking on the various views in the widget generates a
     * broadcast with an action distinct to each widget and to each button.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Falls back to -1 when the extra is missing; several branches below pass this id on
        // without checking it.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // Key actions carry the widget id and key index inside the action string, so startsWith is
        // needed rather than equals.
        if (action.startsWith("DIALERWIDGET.KEYPRESSED")) {
            int whichKey = intent.getIntExtra("KEY", -1);
            boolean showBottom = intent.getBooleanExtra("BOTTOMBUTTONS", false);
            SharedPreferences prefs = context.getSharedPreferences("DIALERWIDGETPREFS-" + appWidgetId, Context.MODE_PRIVATE);
            String phoneNumber = prefs.getString("phonenumber", "");

            // Indexes 0..11 are the keypad cells. Codes 12 and above come from the bottom button
            // row or from the number display.
            if (whichKey >= 0 && whichKey < keyLabelIds.length) {
                // Check if vibration is enabled
                SharedPreferences prefs2 = context.getSharedPreferences("DIALERWIDGETPREFS-" + appWidgetId, Context.MODE_PRIVATE);
                boolean vibrations = false;
                if (prefs2 != null) {
                    vibrations = prefs2.getBoolean("keypadvibrations", false);
                }
                // Waveform with a 0 ms delay and a single 30 ms pulse; a repeat index of -1 plays
                // it once.
                if (vibrations) {
                    long pattern[] = new long[2];
                    pattern[0] = 0;
                    pattern[1] = 30;
                    Vibrator v = (Vibrator) context
                            .getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        v.vibrate(VibrationEffect.createWaveform(pattern, -1));
                    }
                }

                // Cell 11 acts as backspace instead of entering a character.
                if (whichKey != 11) {
                    String keyValue = context.getResources().getString(keyLabelIds[whichKey]);
                    if (phoneNumber == null) {
                        phoneNumber = "";
                    }

                    // The star cell throws away whatever was typed and leaves just "+". With
                    // bottom buttons its label is also drawn as "+".
                    if (whichKey == 9) { // replaces the number with "+"
                        keyValue = "";
                        phoneNumber = "+";
                    }
                    // Without the bottom row, zero doubles as the plus key. Trace: "" becomes "+",
                    // a second press turns "+" into "0", and "12" becomes "12" followed by the
                    // key's label. With the bottom row the label is always appended.
                    if (whichKey == 10 && !showBottom) { // "0" key that can also enter "+"
                        if (phoneNumber.length() == 1 && phoneNumber.equals("+")) {
                            // Number is just "+": replace it with "0"
                            phoneNumber = "0";
                            keyValue = "";
                        } else if (phoneNumber.length() == 0) {
                            // Empty number: add "+"
                            keyValue = "+";
                        }
                        // Otherwise the key's label is appended
                    }
                    phoneNumber = phoneNumber + keyValue;

                    // Store the dialer's number in the shared preferences so it can be shown on the display.
                    savePhoneNumber(appWidgetId, context, phoneNumber);

                    // Now we manually refresh the widget to update the screen.
                    updateWidget(context, appWidgetManager, appWidgetId, true);
                } else {
                    // This key is for backspace.
                    clearOrBackspace(context, appWidgetId, phoneNumber, false);

                    updateWidget(context, appWidgetManager, appWidgetId, true);
                }

            } else if (whichKey == 20) { // This key is for backspace.
                // Code 20 is a second backspace code, handled the same way as cell 11.
                clearOrBackspace(context, appWidgetId, phoneNumber, false);

                updateWidget(context, appWidgetManager, appWidgetId, true);
            } else {
                // Code 21 is sent by the number display, which updateWidget wires up to clear the
                // whole input.
                if (whichKey == 21) {
                    // Tapping the number display clears the entire input.
                    clearOrBackspace(context, appWidgetId, phoneNumber, true);

                    updateWidget(context, appWidgetManager, appWidgetId, true);
                } else {
                    // The bottom-row cells have index 12, 13 and 14 and send those codes, which
                    // map to settings, dial and SMS here. Without the bottom row, the star cell
                    // also sends 12. Any other code does nothing.
                    switch (whichKey) {
                        case 13: // DIAL
                            DialerUtils.dial(context, phoneNumber);
                            break;

                        case 14: // SMS
                            DialerUtils.sendSms(context, phoneNumber);
                            break;

                        case 12: // Settings
                            DialerUtils.openWidgetSettings(context, appWidgetId);
                            break;
                    }
                }
            }
        }
        // Opens a store listing through a market URI. If no app handles it, the exception is
        // swallowed and the broadcast simply ends.
        if (action.equals("DIALERWIDGET.SNNOTINSTALLED")) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meltara.smartnotify"));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(marketIntent);
            } catch (Exception e) {
            }
        }

        // Reads the widget id again and opens settings only for a real id, unlike the key branch.
        if (action.equals("DIALERWIDGET.SHOWPREFS")) {
            int appWidgetId2 = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId2 != -1) {
                DialerUtils.openWidgetSettings(context, appWidgetId2);
            }
        }

        // The third condition is checked for every action. So any broadcast that arrives after a
        // theme change, and before a redraw, redraws the widgets with this instance's theme flag.
        if (action.startsWith("DIALERWIDGET.WIDGET_UPDATE")
                || action.equals(Intent.ACTION_CONFIGURATION_CHANGED)
                || lastThemeMode != (isDarkTheme ? 1 : 0)) {
            // Without an explicit id list, every placed instance of this provider is redrawn.
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (appWidgetIds == null) {
                ComponentName thisWidget = new ComponentName(context, MainWidgetProvider.class);
                appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            }

            // A "WIDGETID" extra limits the redraw to that one widget and takes precedence over
            // the id list.
            int singleWidgetId = intent.getIntExtra("WIDGETID", -1);
            if (singleWidgetId != -1) {
                boolean update = intent.getBooleanExtra("UPDATE", false);
                if (update) {
                    // Tells the grid's collection factory to reload its data before the layout is
                    // rebuilt.
                    appWidgetManager.notifyAppWidgetViewDataChanged(singleWidgetId, R.id.grid_view);
                }
                updateWidget(context, appWidgetManager, singleWidgetId, true);
            } else if (appWidgetIds != null) {

                for (int i : appWidgetIds) {
                    updateWidget(context, appWidgetManager, i, true);
                }
            }
        }
        // Grid items only fill in extras. The action and widget id come from the click template
        // built at the end of updateWidget.
        if (action.startsWith("DIALERWIDGET.ITEMCLICK")) {
            int position = intent.getIntExtra("POSITION", -1);
            // A fill-in that has no position opens the widget's settings.
            if (position == -1) {
                DialerUtils.openWidgetSettings(context, appWidgetId);
            } else {

                // Negative PERSON values are action codes, not contact ids. The long is narrowed
                // to int for the switch, while the default branch reads it again as a long.
                int personId = (int) intent.getLongExtra("PERSON", -1);
                String itemNumber = intent.getStringExtra("NUMBER");
                String name = intent.getStringExtra("NAME");
                int type = intent.getIntExtra("TYPE", -1);
                int id = intent.getIntExtra("ID", -1);
                // An item uses the current premium flag unless it carries its own "FULL" extra.
                boolean premiumItem = intent.getBooleanExtra("FULL", GridWidgetService.premium);
                boolean callOnly = intent.getBooleanExtra("CALL", false);
                String packageName = intent.getStringExtra("PACKAGENAME");
                String mimetype = intent.getStringExtra("MIMETYPE");

                // Show toast if item is not available in lite version
                boolean showMessage = false;
                // Items at position 5 or later are locked in the lite version. For action items (a
                // negative person code) the lock holds only when "BUTTON" is true. For example,
                // position 6 with code -3 and no "BUTTON" extra clears the lock and dials.
                if (position >= 5 && !premiumItem) {
                    showMessage = true;
                }
                if (personId < 0) {
                    if (showMessage) {
                        boolean shouldDoAnyway = intent.getBooleanExtra("BUTTON", false);
                        if (!shouldDoAnyway) {
                            showMessage = false;
                        }
                    }
                }
                switch (personId) {
                    case -3: // CALL
                        if (!showMessage) {
                            DialerUtils.dial(context, itemNumber);
                        }
                        break;

                    case -4: // SMS
                        if (!showMessage) {
                            DialerUtils.sendSms(context, itemNumber);
                        }
                        break;

                    // Opens the contact picker for this widget, passing on the typed number when
                    // there is one.
                    case -5: // ADD CONTACT
                        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                        String dialerNumber = intent.getStringExtra("DIALERNUMBER");
                        Intent pickerIntent = new Intent(context, ContactPicker.class);
                        pickerIntent.putExtra("WIDGETID", widgetId);
                        if (dialerNumber != null) {
                            pickerIntent.putExtra("DIALERNUMBER", dialerNumber);
                        }
                        pickerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(pickerIntent);
                        } catch (Exception e) {
                        }
                        break;

                    case -1: // UNKNOWN

                        // Show the existing contact for the number or offer to create one
                        itemNumber = intent.getStringExtra("NUMBER");
                        // The number is percent-encoded into a tel URI. If no app handles the
                        // action, the exception is caught and nothing happens.
                        Intent showOrCreateIntent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:" + Uri.encode(itemNumber)));
                        showOrCreateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(showOrCreateIntent);
                        } catch (ActivityNotFoundException activityNotFound) {
                        }
                        break;

                    default:
                        if (!showMessage) {
                            // A call-only item just calls. Without an ID extra, the item opens the
                            // quick dialog of the com.meltara.smartnotify package. When that
                            // activity is missing, the contact card is shown instead.
                            if (callOnly) {
                                DialerUtils.dial(context, itemNumber);
                            } else if (id == -1) {
                                // The contact id is read again as a long, since the fallback
                                // builds a contact URI from it.
                                long person = intent.getLongExtra("PERSON", -1L);

                                // Use Smart Notify if available, or open contact card
                                Intent quickMessageIntent = new Intent(Intent.ACTION_MAIN);
                                quickMessageIntent.setComponent(new ComponentName("com.meltara.smartnotify", "com.meltara.smartnotify.SMSorCallDialog"));
                                quickMessageIntent.putExtra("name", name);
                                quickMessageIntent.putExtra("person", person);
                                quickMessageIntent.putExtra("popup", true);
                                quickMessageIntent.putExtra("number", itemNumber);
                                quickMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    context.startActivity(quickMessageIntent);
                                } catch (ActivityNotFoundException activityNotFound) {
                                    // Falls back to the system quick contact card for that contact
                                    // id, anchored to no rectangle.
                                    android.provider.ContactsContract.QuickContact.showQuickContact(context, (Rect) null, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person), ContactsContract.QuickContact.MODE_SMALL, null);
                                }
                            } else if (type == 1) { // MAIL
                                // Mail items use the stored value as the address; a null or empty
                                // value does nothing.
                                if (itemNumber != null) {
                                    if (itemNumber.length() != 0) {
                                        Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                                        Uri data = Uri.parse("mailto:" + itemNumber);
                                        mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mailIntent.setData(data);
                                        try {
                                            context.startActivity(mailIntent);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } else {
                                // For all other items, the value, the package and the mimetype
                                // must each be present. A view intent on the matching contacts
                                // data row is then sent to that package only.
                                if (!DialerUtils.isEmpty(itemNumber)) {
                                    if (packageName != null) {
                                        if (mimetype != null) {
                                            Intent message = new Intent(Intent.ACTION_VIEW);
                                            // Look up the contact data row matching the mimetype and value
                                            long dataRowId;
                                            Cursor cursor;
                                            try {
                                                // Looks up the contacts data row whose mimetype and
                                                // data1 column match the item value. A failed query
                                                // is treated the same as finding no match.
                                                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                        new String[]{"_id"}, "mimetype=? AND data1=?",
                                                        new String[]{mimetype, itemNumber}, null);
                                            } catch (Exception e) {
                                                cursor = null;
                                            }
                                            if (cursor == null) {
                                                dataRowId = -1;
                                            } else {
                                                // Only the first matching row is used. A missing _id
                                                // column gives 0 rather than -1, so a launch is
                                                // still attempted. No row, or no cursor, gives -1
                                                // and nothing is launched.
                                                if (cursor.getCount() > 0) {
                                                    cursor.moveToFirst();
                                                    int columnIndex = cursor.getColumnIndex("_id");
                                                    if (columnIndex != -1) {
                                                        dataRowId = cursor.getLong(columnIndex);
                                                    } else {
                                                        dataRowId = 0;
                                                    }
                                                } else {
                                                    dataRowId = -1;
                                                }
                                                cursor.close();
                                            }

                                            if (dataRowId != -1) {
                                                Uri dataRowUri = Uri.parse("content://com.android.contacts/data/" + dataRowId);

                                                message.setDataAndType(dataRowUri, mimetype);
                                                message.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                message.setPackage(packageName);
                                                try {
                                                    context.startActivity(message);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                // A locked item starts MainActivity with the string id in "TOASTID" instead of
                // performing its action.
                if (showMessage) {
                    // Show message
                    Intent intent5 = new Intent(context, MainActivity.class);
                    intent5.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent5.putExtra("TOASTID", R.string.premium_feature);
                    try {
                        context.startActivity(intent5);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Lets the base class dispatch the standard widget broadcasts to onUpdate and onDeleted.
        super.onReceive(context, intent);

    }

    /**
     * Makes a view send a broadcast back to this provider carrying the key code. PendingIntents
     * that differ only in extras count as the same, so the action embeds the widget id and key,
     * for example "DIALERWIDGET.KEYPRESSED-7-4" for key 4 of widget 7. Without that,
     * FLAG_UPDATE_CURRENT would overwrite every key's extras with the last one.
     */
    public static void setKeyClickIntent(Context context, RemoteViews views, int layoutId, int whichKey, int appWidgetId, boolean showBottom) {
        Intent keyPressIntent = new Intent(context, MainWidgetProvider.class);
        keyPressIntent.setAction("DIALERWIDGET.KEYPRESSED-" + appWidgetId + "-" + whichKey);

        // The key index tells the receiver which key was pressed.
        keyPressIntent.putExtra("KEY", whichKey);
        keyPressIntent.putExtra("BOTTOMBUTTONS", showBottom);
        keyPressIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setOnClickPendingIntent(layoutId, PendingIntent.getBroadcast(context, 0, keyPressIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
    }

    /**
     * Rebuilds the whole widget from its preferences and pushes it with updateAppWidget,
     * forwarding fullUpdate to the grid service as "UPDATE". As a side effect it sets the theme,
     * color and icon fields and lastThemeMode.
     */
    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean fullUpdate) {
        SharedPreferences prefs = context.getSharedPreferences("DIALERWIDGETPREFS-" + appWidgetId, 0);
        String contactNumbers = prefs.getString("numbers", "");
        // Mode 0 above equals MODE_PRIVATE, so both reads use the same file.
        String phoneNumber = context.getSharedPreferences("DIALERWIDGETPREFS-" + appWidgetId, Context.MODE_PRIVATE).getString("phonenumber", "");

        boolean premium = GridWidgetService.premium;

        // A trial timestamp younger than 24 hours also unlocks the full features
        if (!premium) {
            // "fvt" holds a start time in milliseconds, and 0 means it is unset. For example, a
            // time 10 hours ago gives a diff of 36,000,000, which is below 86,400,000, so full
            // features stay on.
            long counter = prefs.getLong("fvt", 0);
            if (counter > 0) {
                long diff = System.currentTimeMillis() - counter;

                if (diff < 24 * 60 * 60 * 1000) {
                    premium = true;
                }
            }
        }

        // Handle theme based on widget's theme ID
        int dv = (int) DialerUtils.getIntPreference(prefs, "theme", context.getString(R.string.default_theme));
        // 1 forces dark, 2 forces light, and 0 follows the system setting through
        // DialerUtils.isDarkMode.
        switch (dv) {
            case 1:
                isDarkTheme = true;
                break;

            case 0:
                isDarkTheme = DialerUtils.isDarkMode(context);
                break;
            case 2:
                isDarkTheme = false;
                break;
        }
        // Number color; only the full version uses the custom one
        String defNumberColor = context.getString(R.string.default_number_color);
        String numberColorS = premium ? prefs.getString("numbercolors", defNumberColor) : defNumberColor;
        // The first argument to parseColorAt is 0 in the dark theme and 1 in the light theme.
        // Every color read below uses the same choice.
        int numberColor = DialerUtils.parseColorAt(!isDarkTheme ? 1 : 0, numberColorS);

        // Handle call and message colors
        String callColorS = prefs.getString("callcolors", context.getString(R.string.default_call_color));
        callColor = DialerUtils.parseColorAt(!isDarkTheme ? 1 : 0, callColorS);
        messageColor = DialerUtils.parseColorAt(!isDarkTheme ? 1 : 0, prefs.getString("messagecolors", context.getString(R.string.default_message_color)));
        dialColor = numberColor;

        // Handle dialer text size which is used also as a base size for the icons
        int dialerTextSize = prefs.getInt("dialpadtextsize", 30);
        if (sourceDialIcon == null) {
            sourceDialIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_dial);
        }
        if (sourceCallIcon == null) {
            sourceCallIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_call);
        }
        if (sourceMessageIcon == null) {
            sourceMessageIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_messaging);
        }
        // Icons scale with the key text size. For example, if dpToPx returns 2.0 for 1 and the
        // text size is 30, then round(2.0 * 30 * 0.9) gives 54-pixel squares.
        int iconSize = Math.round(DialerUtils.dpToPx(context, 1.0f) * (float) dialerTextSize * 0.9f);

        scaledCallIcon = DialerUtils.resizeSquare(DialerUtils.tintBitmap(sourceCallIcon, callColor), iconSize);
        scaledMessageIcon = DialerUtils.resizeSquare(DialerUtils.tintBitmap(sourceMessageIcon, messageColor), iconSize);
        scaledDialIcon = DialerUtils.resizeSquare(DialerUtils.tintBitmap(sourceDialIcon, dialColor), iconSize);
        // The disabled icon is shown in the call cell while the number is too short to call.
        scaledDisabledIcon = DialerUtils.resizeSquare(DialerUtils.tintBitmap(sourceCallIcon, isDarkTheme ? 0xF0F08080 : 0xF0F05050), iconSize);
        boolean removeContacts = prefs.getBoolean("hidecontacts", false);
        // Hiding the contact grid forces the bottom button row on, so the dial, call and message
        // cells are still drawn.
        boolean showBottom = prefs.getBoolean("showbottombuttons", false) | removeContacts;

        Intent serviceIntent = new Intent(context, GridWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        if (!removeContacts) {
            if (contactNumbers != null) {
                serviceIntent.putExtra("CONTACTS", contactNumbers);
            }
            if (phoneNumber != null) {
                serviceIntent.putExtra("DIALERNUMBER", phoneNumber);
            }
            serviceIntent.putExtra("UPDATE", fullUpdate);
            serviceIntent.putExtra("TIME", Preferences.timestamp);

            // Intent.filterEquals ignores extras. Encoding the whole intent, including the "TIME"
            // timestamp, into its data URI makes each widget and each set of extras a distinct
            // service binding instead of a reused one.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        }

        // Stored sizes 1..7 map to layout indexes 0..6. Any other value falls back to index 2, as
        // does the lite version, and the list style then sets index 6 in either case.
        int gridStyleIndex = prefs.getInt("contactsize", 3) - 1;
        if (gridStyleIndex < 0 || gridStyleIndex >= 7) {
            gridStyleIndex = 2; // Default for invalid values
        }
        if (!premium) {
            gridStyleIndex = 2; // Lite version only has the default grid
        }
        boolean stripe = prefs.getBoolean("liststyle", false);
        if (stripe) {
            gridStyleIndex = 6;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), ContactWidgetStore.ITEM_ICON_IDS[gridStyleIndex]);

        // Clear out the key rows to build them again from scratch.
        views.removeAllViews(R.id.parent);
        // Records the theme these views are drawn with, so onReceive can tell when it changes.
        lastThemeMode = isDarkTheme ? 1 : 0;
        // The stored "numberbackgroundtype" value replaces the 0 passed in.
        int backgroundType = getBackgroundStyle(prefs, "numberbackgroundtype", 0, isDarkTheme);
        int buttonColor = 0;
        boolean ownButtonColor = prefs.getBoolean("ownnumberbuttoncolor", false);
        // A custom color for the number area needs both the setting and full features; otherwise 0
        // is passed on.
        if (ownButtonColor && premium) {
            String hexColor = prefs.getString("dialernumberbackgroundcolors", context.getString(R.string.default_dialer_number_background_color));
            buttonColor = DialerUtils.parseColorAt(!isDarkTheme ? 1 : 0, hexColor);
        }
        DialerUtils.applyBackground(views, R.id.phonenumberlayout, backgroundType, buttonColor, false);


        // Custom color of the number display, full version only.
        String defDialNumberColor = context.getString(R.string.default_dialer_numbers_color);
        String dialColorS = premium ? prefs.getString("dialnumbercolors", defDialNumberColor) : defDialNumberColor;
        int numberDisplayColor = DialerUtils.parseColorAt(!isDarkTheme ? 1 : 0, dialColorS);
        views.setTextColor(R.id.phonenumber, numberDisplayColor);
        views.setViewVisibility(R.id.hide, View.GONE);
        views.setTextViewText(R.id.phonenumber, "" + phoneNumber);

        // Tapping the display sends code 21, which clears the typed number.
        setKeyClickIntent(context, views, R.id.phonenumber, 21, appWidgetId, showBottom);

        // Get language preference
        final SharedPreferences settings = context.getSharedPreferences("DIALERWIDGETPREFS-0", Context.MODE_PRIVATE);
        String language = settings.getString("language", "auto");
        boolean isRussian = language.equals("ru");

        // Use Russian letters if Russian is selected
        int currentLanguageLetters[] = isRussian ? russianLetterIds : defaultLetterIds;

        // Handle dialer letters under number preference
        boolean lettersUnderNumber = prefs.getBoolean("lettersundernumber", true);
        int dialKeyResId = lettersUnderNumber ? R.layout.dialkey_ltr : R.layout.dialkey_ltr_letters_right;
        // Only the first flag decides between the left-to-right and right-to-left key layouts, and
        // it applies to every key.
        if (!keyLayoutFlags[0]) {
            dialKeyResId = lettersUnderNumber ? R.layout.dialkey_rtl : R.layout.dialkey_rtl_letters_right;
        }

        // Handle background color
        int bgType = getBackgroundStyle(prefs, "keysbackgroundtype", 0, isDarkTheme);
        ownButtonColor = prefs.getBoolean("ownbuttoncolor", false);
        buttonColor = 0;
        boolean showLetters = !prefs.getBoolean("noletters", false);
        if (ownButtonColor && premium) {
            String hexColor = prefs.getString("buttoncolors", context.getString(R.string.default_button_color));
            buttonColor = DialerUtils.parseColorAt(!isDarkTheme ? 1 : 0, hexColor);
            // bgType holds a drawable id from getBackgroundStyle. Below API level 31, a custom
            // button color replaces it with the transparent drawable.
            if (Build.VERSION.SDK_INT < 31) {
                bgType = R.drawable.background_transparent;
            }
        }
        // Handle letter color
        String defLetterColor = context.getString(R.string.default_letters_color);
        String letterColorString = premium ? prefs.getString("lettercolors", defLetterColor) : defLetterColor;
        int letterColor = DialerUtils.parseColorAt(!isDarkTheme ? 1 : 0, letterColorString);


        // Dial buttons - each gets its own intent action for the receiver
        int keyIndex = 0;

        // Four rows of three give the twelve keypad cells; a fifth row adds cells 12 to 14, which
        // show icons.
        int rowCount = showBottom ? 5 : 4;
        final int labelledKeyCount = keyLabelIds.length;
        for (int buttonRow = 0; buttonRow < rowCount; buttonRow++) {
            RemoteViews rowView = new RemoteViews(context.getPackageName(), R.layout.dialkey_rows);
            for (int buttonColumn = 0; buttonColumn < 3; buttonColumn++) {
                // The fifth row uses the buttons layout and gets bitmaps instead of text.
                int keyLayoutId = buttonRow < 4 ? dialKeyResId : R.layout.dialkey_ltr_buttons;
                RemoteViews column = new RemoteViews(context.getPackageName(), keyLayoutId);

                if (keyIndex < labelledKeyCount) {
                    // Handle index of main content
                    String label = context.getResources().getString(keyLabelIds[keyIndex]);
                    // With the bottom row, the star cell is labelled "+" and the zero cell shows
                    // no letters. This matches onReceive, where zero then only appends its label.
                    if (keyIndex == 9 && showBottom) {
                        label = "+";
                    }
                    column.setTextViewText(R.id.dialiconlabel, label);

                    String letters = context.getResources().getString(currentLanguageLetters[keyIndex]);
                    if (keyIndex == 10 && showBottom) {
                        letters = "";
                    }
                    column.setTextViewText(R.id.lettersmain, letters);
                }
                rowView.addView(R.id.parent_buttons, column);

                if (keyIndex < labelledKeyCount) {
                    // Hidden letters are shrunk to size 1 and made INVISIBLE, so they keep their
                    // slot but take little height.
                    if (showLetters) {
                        column.setTextViewTextSize(R.id.lettersmain, TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("dialpadletterssize", 12));
                        column.setTextColor(R.id.lettersmain, letterColor);
                    } else {
                        column.setTextViewTextSize(R.id.lettersmain, TypedValue.COMPLEX_UNIT_DIP, 1);
                        DialerUtils.setViewsVisibility(column, new int[]{R.id.lettersmain}, View.INVISIBLE);
                    }
                    column.setTextViewTextSize(R.id.dialiconlabel, TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("dialpadtextsize", 30));
                    column.setTextColor(R.id.dialiconlabel, numberColor);
                } else {
                    Bitmap bmp = null;
                    switch (buttonColumn) {
                        case 0:
                            bmp = scaledDialIcon;
                            break;
                        case 1:
                            // Call stays disabled until at least three characters are typed: "12"
                            // shows the disabled icon and "123" shows the call icon.
                            if (DialerUtils.isEmpty(phoneNumber) || phoneNumber.length() < 3) {
                                bmp = scaledDisabledIcon;
                            } else {
                                bmp = scaledCallIcon;
                            }
                            break;
                        case 2:
                            bmp = scaledMessageIcon;
                            break;
                    }
                    if (bmp != null) {
                        column.setImageViewBitmap(R.id.dialiconfiller, bmp);
                    }
                }
                DialerUtils.applyBackground(column, R.id.item, bgType, buttonColor, !ownButtonColor);
                // Without the bottom buttons the key at index 9 opens the settings.
                int whichButton = keyIndex;
                if (!showBottom && keyIndex == 9) whichButton = 12;
                setKeyClickIntent(context, column, R.id.item, whichButton, appWidgetId, showBottom);

                keyIndex++;
            }
            views.addView(R.id.parent, rowView);
        }

        // The grid is fed by GridWidgetService through serviceIntent. It is hidden when contacts
        // are removed, and in that case the intent carries no extras beyond the widget id.
        views.setRemoteAdapter(R.id.grid_view, serviceIntent);
        // The empty view appears when the collection has no items.
        views.setEmptyView(R.id.grid_view, R.id.hide2);
        views.setViewVisibility(R.id.grid_view, removeContacts ? View.GONE : View.VISIBLE);
        views.setTextViewTextSize(R.id.phonenumber, TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("phonenumbertextsize", 40));

        // The stored "backgroundtype" value replaces the 3 passed in.
        backgroundType = getBackgroundStyle(prefs, "backgroundtype", 3, isDarkTheme);
        String backgroundColorS = prefs.getString("backgroundcolors", context.getString(R.string.default_background_color));
        int backgroundColor = DialerUtils.parseColorAt(!isDarkTheme ? 1 : 0, backgroundColorS);
        DialerUtils.applyBackground(views, R.id.widgetbackground, backgroundType, backgroundColor, true);


        // This section makes it possible for touch items to properly forward their
        // onClick events. If an adapterView's item is clicked, this intent will
        // be fired to the handler provider.
        Intent clickIntentTemplate = new Intent(context, MainWidgetProvider.class);
        // One template per widget, kept apart by the widget id in the action. Grid items fill in
        // POSITION, PERSON and the other extras, and FLAG_MUTABLE allows those fill-ins to be
        // merged in at click time.
        clickIntentTemplate.setAction("DIALERWIDGET.ITEMCLICK-" + appWidgetId);
        clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.grid_view, clickPendingIntentTemplate);


        // Push the built layout to the widget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Rebuilds the views of the given widgets.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // For each of the app widgets that are active, we update the view layout.
        if (appWidgetIds != null) {
            for (int i : appWidgetIds) {
                // Passes false, so the grid service receives "UPDATE" as false, unlike the redraws
                // from onReceive.
                updateWidget(context, appWidgetManager, i, false);
            }
        }
    }

    /**
     * Clears the stored preferences of the deleted widgets.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Empties each deleted widget's own preferences file, removing its typed number and
        // settings; commit writes synchronously.
        for (int i : appWidgetIds) {
            SharedPreferences prefs = context.getSharedPreferences("DIALERWIDGETPREFS-" + i, Context.MODE_PRIVATE);
            prefs.edit().clear().commit();
        }
    }
}
