/*
 * Checks the Preferences screen, both for a placed widget and for the app as a whole when opened
 * with widget id 0. The screen edits values in the default SharedPreferences file that working
 * returns. The tests show those values copied into a DIALERWIDGETPREFS file on back or save, where
 * the activity finishes with RESULT_OK and the widget id. Items are clicked by key through the
 * list adapter. Folder choices are answered with a DocumentsProviderStub tree URI pointing at a
 * temporary folder, and dialogs are reached through ShadowDialog.
 */
package com.meltara.dialerwidget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import devices.DocumentsProviderStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.TestSupport;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /**
     * The id extra decides which screen opens: a placed widget's id gives its settings, and 0
     * gives the app's settings.
     */
    static Preferences open(int id) {
        return Robolectric.buildActivity(Preferences.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    /**
     * Walks the adapter for the Preference with this key and clicks its row. Items that are not
     * Preferences are skipped, and an unknown key fails the test with the key as the message.
     */
    static void click(Preferences a, String key) {
        ListAdapter adapter = a.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                a.getListView().performItemClick(null, i, i);
                return;
            }
        fail(key);
    }

    static SharedPreferences working() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.context());
    }

    @Test
    public void widgetSettingsLoadedEditedAndSavedOnBack() {
        int id = TestSupport.placeWidget();
        SharedPreferences own = TestSupport.context().getSharedPreferences("DIALERWIDGETPREFS-" + id, 0);
        own.edit().putString("widgetname", "Home").commit();
        Preferences a = open(id);
        // Values in the widget's own file are loaded into the screen when it opens.
        assertEquals("Home", a.findPreference("widgetname").getSummary());
        click(a, "liststyle");
        // Back saves: the toggled liststyle and the untouched name both reach the widget's file,
        // and an update broadcast for this widget is sent.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(own.getBoolean("liststyle", false));
        assertEquals("Home", own.getString("widgetname", null));
        assertFinishedOk(a, id);
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ("DIALERWIDGET.WIDGET_UPDATE_" + id).equals(i.getAction())));
    }

    /**
     * Shared by the widget and app screens, which both end this way on save.
     */
    static void assertFinishedOk(Preferences a, int id) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void premiumKeysBlockedInLiteOnly() {
        Preferences a = open(TestSupport.placeWidget());
        String blocked = a.getString(R.string.summaryblocked);
        // In lite mode, every key in gridDisabledKeys is disabled and summarised as blocked while
        // buyfull stays enabled; with premium the reverse holds.
        for (String key : Preferences.gridDisabledKeys) {
            assertFalse(key, a.findPreference(key).isEnabled());
            assertEquals(key, blocked, a.findPreference(key).getSummary());
        }
        assertTrue(a.findPreference("buyfull").isEnabled());
        GridWidgetService.premium = true;
        a = open(TestSupport.placeWidget());
        for (String key : Preferences.gridDisabledKeys) {
            assertTrue(key, a.findPreference(key).isEnabled());
            assertNotEquals(key, blocked, a.findPreference(key).getSummary());
        }
        assertFalse(a.findPreference("buyfull").isEnabled());
    }

    @Test
    public void appScreenLinksBuyAndSave() {
        int id = TestSupport.placeWidget();
        // Opened with id 0, the screen shows app settings: language reads Automatic and there is
        // no widget name.
        Preferences a = open(0);
        assertEquals("Automatic", a.findPreference("language").getSummary());
        assertNull(a.findPreference("widgetname"));
        // The store link's key is its own URI, which the click opens with ACTION_VIEW.
        click(a, "market://details?id=com.meltara.dialerwidget");
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=com.meltara.dialerwidget", link.getDataString());
        click(a, "buyfull");
        Intent buy = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getBooleanExtra("BUY", false));
        // Saving after editing the working file writes language to DIALERWIDGETPREFS-0. After the
        // idle, the widget placed earlier shows key 2's letters in that language.
        working().edit().putString("language", "ru").commit();
        click(a, "save");
        assertFinishedOk(a, 0);
        assertEquals("ru", a.getSharedPreferences("DIALERWIDGETPREFS-0", 0).getString("language", null));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup keys = shadowOf(AppWidgetManager.getInstance(a)).getViewFor(id).findViewById(R.id.parent);
        // Row 0, child 1 is the key for 2.
        TextView two = ((ViewGroup) keys.getChildAt(0)).getChildAt(1).findViewById(R.id.lettersmain);
        assertEquals("\u0410\u0411\u0412\u0413", two.getText().toString());
    }

    void pickFolder(Preferences a, String key) {
        pickFolder(a, key, tmp.getRoot());
    }

    /**
     * The tree URI uses the folder's path as its document id under DocumentsProviderStub's
     * authority, and receiveResult hands it back to the screen as the picker's answer.
     */
    void pickFolder(Preferences a, String key, File folder) {
        click(a, key);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentsProviderStub.AUTHORITY, folder.getPath());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
    }

    @Test
    public void backupRestores() {
        GridWidgetService.premium = true;
        Preferences a = open(TestSupport.placeWidget());
        working().edit().putString("widgetname", "Home").putInt("textsize", 20).commit();
        // Saving writes DialerWidgetBackup.bak into the chosen folder; restoring after the edits
        // brings back both the string and the removed int.
        pickFolder(a, "backupsave");
        assertTrue(new File(tmp.getRoot(), "DialerWidgetBackup.bak").length() > 0);
        working().edit().putString("widgetname", "Work").remove("textsize").commit();
        pickFolder(a, "backupread");
        assertEquals("Home", working().getString("widgetname", null));
        assertEquals(20, working().getInt("textsize", 0));

        // a folder that cannot hold the backup: nothing is written or read, and the screen stays
        File missing = new File(tmp.getRoot(), "missing");
        // The missing folder is never created, and restoring from it leaves the working values as
        // they were.
        pickFolder(a, "backupsave", missing);
        assertFalse(missing.exists());
        pickFolder(a, "backupread", missing);
        assertEquals("Home", working().getString("widgetname", null));
    }

    @Test
    public void backupWithOtherClassRefused() throws Exception {
        GridWidgetService.premium = true;
        HashMap<String, Object> map = new HashMap<>();
        map.put("widgetname", "Evil");
        map.put("when", new Date());
        // Writes the backup file by hand as a serialized HashMap that holds a Date besides the
        // name.
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(tmp.getRoot(), "DialerWidgetBackup.bak")))) {
            out.writeObject(map);
        }
        Preferences a = open(TestSupport.placeWidget());
        working().edit().putString("widgetname", "Home").commit();
        // Restoring this file changes nothing: widgetname stays Home.
        pickFolder(a, "backupread");
        assertEquals("Home", working().getString("widgetname", null));
    }

    @Test
    public void numberStoredOnOk() {
        Preferences a = open(TestSupport.placeWidget());
        // Clicking the item opens its dialog, whose seek bar has a max of 50 and starts at
        // progress 20.
        click(a, "dialpadtextsize");
        SeekBarPreference pref = (SeekBarPreference) a.findPreference("dialpadtextsize");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(50, pref.seekBar.getMax());
        assertEquals(20, pref.seekBar.getProgress());
        // Moving the bar stores nothing until OK is pressed. OK then stores 45 for progress 35,
        // ten above it, sets the summary and closes the dialog.
        pref.seekBar.setProgress(35);
        assertFalse(working().contains("dialpadtextsize"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(45, working().getInt("dialpadtextsize", 0));
        assertEquals("45", pref.getSummary());
        assertFalse(dialog.isShowing());
    }
}
