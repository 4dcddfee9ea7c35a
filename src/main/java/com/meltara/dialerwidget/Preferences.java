/*
 * An activity that edits one widget's settings, or the app-wide settings when the widget id is 0,
 * by working on the default shared preferences as a scratch copy. onCreate copies the widget's own
 * preference file into the defaults, loads the matching preference XML and registers a change
 * listener. The back key calls finishWithResult, which copies the defaults back, returns the
 * widget id and asks for a widget refresh. initPreference and updateSummary walk the preference
 * tree to enable or block entries by the premium flag and fill in summaries. onActivityResult
 * stores picked numbers and writes or restores a backup of the defaults through a document.
 */
package com.meltara.dialerwidget;

import documents.DocumentFile;

import app.dialer.widget.ContactWidgetStore;
import app.dialer.widget.DialerUtils;
import app.dialer.widget.PreferenceChangeListener;
import app.dialer.widget.PreferenceClickListener;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * widgetId, widgetPrefs, defaultPrefs and widgetConfig are set in onCreate, and finishWithResult
 * and onActivityResult read them.
 */
public class Preferences extends PreferenceActivity {

    /**
     * onCreate requests both permissions together, with request code 1, as soon as either one is
     * missing.
     */
    public static final String[] requiredPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE
    };

    public ContactWidgetStore widgetConfig;
    /**
     * Read from the launching intent and defaults to AppWidgetManager.INVALID_APPWIDGET_ID, which
     * is 0; 0 selects prefs.xml instead of prefs_widget.xml and makes finishWithResult send -1 as
     * the update target.
     */
    public int widgetId;
    /**
     * The widget's own file, named "DIALERWIDGETPREFS-" plus widgetId; it is overwritten from
     * defaultPrefs when the screen is left through finishWithResult.
     */
    public SharedPreferences widgetPrefs;
    /**
     * The working copy that the preference screens read and write; it holds the widget's values
     * between onCreate and finishWithResult.
     */
    public SharedPreferences defaultPrefs;

    /**
     * onResume refreshes these summaries first, before walking the whole tree.
     */
    public final String[] summaryKeys = new String[]{"transparency", "language"};

    public Preferences activity;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /////////////////////// PREFERENCES /////////////////////////////

    public PreferenceChangeListener settingsListener;
    /**
     * Attached to every leaf preference except ColorPickerTextPreference.
     */
    public final PreferenceClickListener clickListener = new PreferenceClickListener(this);
    public static long timestamp = 0;
    

    /**
     * When GridWidgetService.premium is false, these entries are disabled and their summary is
     * replaced with the blocked message.
     */
    public static final String[] gridDisabledKeys = new String[]{"textsize", "contactsize",
            "keysbackgroundtype", "numberbackgroundtype", "ownnumberbuttoncolor",
            "ownbuttoncolor", "callcolors", "messagecolors", "backupread", "numbercolors", "textcolors",
            "dialnumbercolors", "lettercolors"};

    public static final String[] noKeys = new String[0];

    /**
     * Disabled when GridWidgetService.premium is true.
     */
    public static final String[] paidOnlyKeys = new String[]{"buyfull"};

    // classes that a preferences backup written by finishing a backup request may contain
    private static final String[] backupClasses = new String[]{"java.util.HashMap", "java.util.HashSet",
            "java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
            "java.lang.Float", "java.lang.Boolean"};

    /**
     * The returned stream checks each class named in the data against backupClasses and throws
     * InvalidClassException for anything else, and it refuses every proxy class. A backup whose
     * map or values use another class fails with that exception, which onActivityResult catches as
     * an IOException.
     */
    private static ObjectInputStream openBackupStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!containsKey(backupClasses, desc.getName()))
                    throw new InvalidClassException(desc.getName(), "Unexpected class in backup");
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in backup");
            }
        };
    }

    // keys whose summary is shown through a format string, paired with formatResIds
    public static final String[] formattedKeys = { "transparency", "days", "bordersize", "textsize", "dialpadtextsize", "dialpadletterssize", "phonenumbertextsize", "roundcorners" };
    /**
     * Matched to formattedKeys by index, so both arrays need the same length, 8 now; a new key
     * needs its resource id at the same position.
     */
    public static final int[] formatResIds = { R.string.transparencysummary, R.string.daysformat, R.string.textsizeformat, R.string.textsizeformat, R.string.textsizeformat, R.string.textsizeformat, R.string.textsizeformat, R.string.textsizeformat};

    /**
     * Returns "" for a null value, the value inserted into the key's format string for a key in
     * formattedKeys, or the raw value otherwise. For example, "days" with "7" fills
     * R.string.daysformat with "7", while "language" with "en" returns "en".
     */
    public static String formatSummary(Preferences preferences, String key, String value)
    {
        if (value==null)
            return "";

        for(int i=0; i<formattedKeys.length; i++)
            if(formattedKeys[i].compareTo(key)==0)
            {
                return String.format(preferences.getResources().getString(formatResIds[i]), value);
            }

        return value;
    }


    /**
     * Returns false for a null or empty key and for an empty array, so noKeys never matches
     * anything. Entries of keys must be non-null.
     */
    public static boolean containsKey(String[] keys, String key) {

        if (key == null || key.length() == 0 || keys.length == 0)
            return false;

        for (int i = 0; i < keys.length; i++) {

            if (keys[i].compareTo(key) == 0)
                return true;

        }

        return false;
    }

    /**
     * Replaces everything in the target with the source's String, Integer, Long, Float and Boolean
     * entries. Entries of any other type, such as string sets, are not copied and are lost from
     * the target because of the clear. The clear and all puts go out in one synchronous commit.
     */
    public static void copyPreferences(SharedPreferences from, SharedPreferences to) {
        SharedPreferences.Editor editor = to.edit();
        editor.clear();
        Map<String, ?> entries = from.getAll();

        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();

            if (value instanceof String)
                editor.putString(key, ((String) value));
            else if (value instanceof Integer)
                editor.putInt(key, ((Integer) value));
            else if (value instanceof Long)
                editor.putLong(key, ((Long) value));
            else if (value instanceof Float)
                editor.putFloat(key, ((Float) value));
            else if (value instanceof Boolean)
                editor.putBoolean(key, ((Boolean) value));
        }

        editor.commit();
    }

    /**
     * Copies the edited defaults into the widget file, returns RESULT_OK with the widget id and
     * refreshes the widget. widgetPrefs is null only if onCreate never got that far.
     */
    public final void finishWithResult() {
        if (widgetPrefs != null)
            copyPreferences(defaultPrefs, widgetPrefs);

        Intent resultIntent = new Intent();

        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultIntent);

        // Widget id 0, the app-wide screen, is sent as -1.
        DialerUtils.sendWidgetUpdate(this, widgetId == 0 ? -1 : widgetId, true);

        finish();
    }

    /**
     * Works recursively. Screens and categories pass each child back into this method. Leaves get
     * the click listener and either the blocked summary or a refreshed one. The premium checks
     * disable entries at every level.
     */
    public final void initPreference(Preference p) {

        String key = p.getKey();

        // In effect only the second clause acts: a non-premium user gets gridDisabledKeys entries
        // disabled.
        if (containsKey(noKeys, key) && GridWidgetService.premium || containsKey(gridDisabledKeys, key) && !GridWidgetService.premium) {
            p.setEnabled(false);
        }

        if(containsKey(paidOnlyKeys, key) && GridWidgetService.premium)
            p.setEnabled(false);

        // A nested screen that is blocked gets the blocked summary itself, and its children are
        // still visited so each of them is also disabled and marked.
        if (p instanceof PreferenceScreen) {

            PreferenceScreen screen = (PreferenceScreen) p;

            if (containsKey(gridDisabledKeys, key) && !GridWidgetService.premium)
                p.setSummary(getResources().getString(R.string.summaryblocked));

            int count = screen.getPreferenceCount();

            for (int i = 0; i < count; i++) {
                Preference preference = screen.getPreference(i);
                initPreference(preference);
            }
        } else if (p instanceof PreferenceCategory) {

            PreferenceCategory cat = (PreferenceCategory) p;
            int count = cat.getPreferenceCount();

            for (int i = 0; i < count; i++) {

                initPreference(cat.getPreference(i));
            }
        } else {

            // Color picker preferences are left without the shared click listener.
            if (!(p instanceof ColorPickerTextPreference)) {

                p.setOnPreferenceClickListener(clickListener);
            }

            if (containsKey(gridDisabledKeys, key) && !GridWidgetService.premium) {
                p.setSummary(getResources().getString(R.string.summaryblocked));
                // Returning here keeps updateSummary from overwriting the blocked text.
                return;
            }

            if (!containsKey(gridDisabledKeys, key) || GridWidgetService.premium)
                updateSummary(p);
        }
    }

    /**
     * Sets a preference's summary from its current value and, for "listtype", toggles two
     * dependent entries. It is safe to pass null, as findPreference results are.
     */
    public final void updateSummary(Preference preference) {
        if (preference == null) {
            return;
        }

        String key = preference.getKey();

        if (key != null && key.equals("listtype")) {
            // a non-zero list type allows selecting contacts, zero allows showing unknown numbers
            boolean enabled = DialerUtils.getIntPreference(defaultPrefs, "listtype", "0") != 0;
            getPreferenceScreen().findPreference("selectcontacts").setEnabled(enabled);
            getPreferenceScreen().findPreference("showunknownnumbers").setEnabled(!enabled);
        }

        // A list shows the label of its selected entry; with nothing selected the summary is left
        // as it was.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            CharSequence entry = listPref.getEntry();
            String summary = entry == null ? null : entry.toString();
            if (summary != null)
                preference.setSummary(summary);
        }

        if (preference instanceof EditTextPreference)
        {
            EditTextPreference editTextPref = (EditTextPreference) preference;
            preference.setSummary(formatSummary(this, preference.getKey(), editTextPref.getText()));
        }

        // A seek bar value of -1 is treated as never stored and leaves the summary alone; a stored
        // 40 for "transparency" is shown through R.string.transparencysummary with "40".
        if (preference instanceof SeekBarPreference) {
            if (preference.getSharedPreferences() == null || preference.getKey() == null)
                return;

            int value;
            value = preference.getSharedPreferences().getInt(preference.getKey(), -1);
            if (value != -1)
            {
                preference.setSummary(formatSummary(this, preference.getKey(), Integer.toString(value)));
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {

        // The window feature and theme are set before super.onCreate so that they apply before any
        // content is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setTheme(DialerUtils.isDarkMode(this) ? R.style.AppThemeDark : R.style.AppThemeLight);

        super.onCreate(bundle);

        Intent intent = getIntent();

        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // Permissions are requested without waiting for the answer; setup continues either way.
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (checkSelfPermission(requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(requiredPermissions, 1);
                break;
            }
        }

        widgetConfig = new ContactWidgetStore(this, widgetId, false);

        activity = this;

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        widgetPrefs = getSharedPreferences("DIALERWIDGETPREFS-" + widgetId, MODE_PRIVATE);

        // The "OWN" flag is written into the widget file and then, by the next copy, into the
        // defaults as well.
        if (!widgetPrefs.getBoolean("OWN", false)) {
            SharedPreferences.Editor editor = widgetPrefs.edit();
            editor.putBoolean("OWN", true);
            editor.commit();
        }

        // Clearing and loading the defaults from the widget file must happen before
        // addPreferencesFromResource so the screens show this widget's values.
        copyPreferences(widgetPrefs, defaultPrefs);

        addPreferencesFromResource(widgetId==0 ? R.xml.prefs : R.xml.prefs_widget);

        settingsListener = new PreferenceChangeListener(this);

        // Registered after the copy, so the bulk load above does not reach the listener.
        defaultPrefs.registerOnSharedPreferenceChangeListener(settingsListener);

    }

    @Override
    public final void onDestroy() {

        // Either field can be null if onCreate stopped early.
        if (settingsListener != null && defaultPrefs != null)
            defaultPrefs.unregisterOnSharedPreferenceChangeListener(settingsListener);

        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finishWithResult so the edits reach the widget file and the caller
        // gets RESULT_OK.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onResume() {

        super.onResume();

        int count = summaryKeys.length;

        for (int i = 0; i < count; i++) {
            updateSummary(findPreference(summaryKeys[i]));
        }

        // Only the top-level entries are taken here; initPreference recurses into them.
        count = getPreferenceScreen().getPreferenceCount();

        for (int i = 0; i < count; i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            initPreference(p);
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request 1 returns the chosen numbers in the "NUMBER" extra. They go to widgetConfig, the
        // widget file and the defaults.
        if (requestCode == 1) {

            if (intent != null) {

                String numbers = intent.getStringExtra("NUMBER");

                if (numbers != null)
                {
                    widgetConfig.numbers = numbers;

                    if (widgetPrefs != null) {

                        SharedPreferences.Editor editor = widgetPrefs.edit();
                        editor.putString("numbers", widgetConfig.numbers);
                        editor.commit();
                    }

                    // The defaults must also get the numbers: finishWithResult clears the widget
                    // file and refills it from the defaults, which would otherwise drop the new
                    // numbers.
                    if (widgetPrefs != null && widgetConfig.numbers != null) {
                        SharedPreferences.Editor editor = defaultPrefs.edit();
                        editor.putString("numbers", widgetConfig.numbers);
                        editor.commit();
                    }
                }
            }
        } else if (requestCode == 15 || requestCode == 16) {

            // Request 15 writes a backup and 16 restores one; both need a document URI in the
            // result.
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getData();
                ObjectOutputStream output = null;
                ObjectInputStream input = null;
                OutputStream fileS = null;
                InputStream fileLoad = null;
                // The name shown in the success toast; it becomes null when no backup document is
                // found, and then the open below fails.
                String fn = "DialerWidgetBackup.bak";

                if (requestCode == 15) {
                    // write file

                    if (uri != null) {
                        DocumentFile f = DialerUtils.findBackupDocument(this, uri);

                        if (f != null) {
                            try {
                                fileS = getContentResolver().openOutputStream(f.uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        else fn = null;

                        try {

                            // A missing stream is thrown as FileNotFoundException so that it takes
                            // the same catch path as a failed open.
                            if (fileS == null)
                                throw new FileNotFoundException("DialerWidgetBackup.bak");
                            else
                                output = new ObjectOutputStream(fileS);

                            // Serializes the whole map from the default preferences, which hold
                            // this widget's values plus any edits made on the screen.
                            output.writeObject(PreferenceManager.getDefaultSharedPreferences(this)
                                    .getAll());

                            String s = "";

                            try {
                                s = getResources().getString(R.string.msgbackup);
                            } catch (Exception ignored) {
                            }

                            // The toast text falls back to just the file name if the message
                            // resource cannot be loaded.
                            Toast.makeText(this, s + " " + fn, Toast.LENGTH_SHORT).show();

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        } finally {
                            try {
                                if (output != null) {
                                    // Flushing before close pushes the buffered object data into
                                    // the document stream.
                                    output.flush();
                                    output.close();
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } else {
                    // read file
                    final int wid = widgetConfig.widgetId;

                    if (uri != null) {

                        DocumentFile f = DialerUtils.findBackupDocument(this, uri);

                        if (f != null) {
                            try {
                                fileLoad = getContentResolver().openInputStream(f.uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        else fn = null;

                        try {
                            if (fileLoad == null)
                                throw new FileNotFoundException("DialerWidgetBackup.bak");
                            else
                                input = openBackupStream(fileLoad);

                            SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(this)
                                    .edit();
                            // The restore clears all defaults first and keeps only Boolean, Float,
                            // Integer, Long and String entries. It writes only to the defaults;
                            // the widget file gets the values when finishWithResult copies them
                            // back.
                            prefEdit.clear();
                            Map<String, ?> entries = (Map<String, ?>) input.readObject();
                            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                                Object v = entry.getValue();
                                String key = entry.getKey();

                                if (v instanceof Boolean)
                                    prefEdit.putBoolean(key, ((Boolean) v));
                                else if (v instanceof Float)
                                    prefEdit.putFloat(key, ((Float) v));
                                else if (v instanceof Integer)
                                    prefEdit.putInt(key, ((Integer) v));
                                else if (v instanceof Long)
                                    prefEdit.putLong(key, ((Long) v));
                                else if (v instanceof String)
                                    prefEdit.putString(key, ((String) v));
                            }
                            prefEdit.commit();

                            String s = "";

                            try {
                                s = getResources().getString(R.string.msgrestore);
                            } catch (Exception ignored) {
                            }

                            Toast.makeText(this, s + " " + fn, Toast.LENGTH_SHORT).show();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        } catch (ClassNotFoundException cnfe) {
                            cnfe.printStackTrace();
                        } finally {
                            try {
                                // Closing the object stream also closes fileLoad; the raw stream
                                // is closed directly only when wrapping it failed.
                                if (input != null) {
                                    input.close();
                                } else if (fileLoad != null) {
                                    fileLoad.close();
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // The widget is refreshed whether or not the restore succeeded.
                    DialerUtils.sendWidgetUpdate(this, wid, false);
                }

            }
        }
    }
}
