/*
 * Checks the dial-pad widget that MainWidgetProvider draws, by reading the views
 * ShadowAppWidgetManager has applied for one placed widget. setUp places a fresh widget and opens
 * its own preference file, DIALERWIDGETPREFS- plus the id. Tests write settings there and call
 * refresh, which sends the provider its update action so it redraws. Key presses reach the
 * provider in one of two ways. Either the rendered views are clicked and the main looper delivers
 * their intents, or press hands onReceive a KEYPRESSED intent directly. The helpers find keys by
 * index among the rows under R.id.parent, three keys to a row.
 */
package com.meltara.dialerwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainWidgetProviderTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    private int id;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.setUp();
        app = (Application) TestSupport.context();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = TestSupport.placeWidget();
        prefs = app.getSharedPreferences("DIALERWIDGETPREFS-" + id, 0);
    }

    private View widget() {
        return widgets.getViewFor(id);
    }

    private ViewGroup rows() {
        return widget().findViewById(R.id.parent);
    }

    /**
     * Keys are numbered row by row, three to a row. Key 9 is row 3, column 0, where star sits; key
     * 13 is row 4, column 1, in the bottom row.
     */
    private View keyView(int k) {
        return ((ViewGroup) rows().getChildAt(k / 3)).getChildAt(k % 3);
    }

    /**
     * part is the id of a TextView inside the key, such as its label or its letters.
     */
    private String key(int k, int part) {
        return ((TextView) keyView(k).findViewById(part)).getText().toString();
    }

    /**
     * The click fires the view's intent; idling the main looper delivers it to the provider before
     * the test reads the result.
     */
    private void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String number() {
        return ((TextView) widget().findViewById(R.id.phonenumber)).getText().toString();
    }

    /**
     * Measuring at exactly 1000 px wide, with a zero unspecified height, makes the GridView work
     * out its column count before it is read.
     */
    private int columns() {
        View w = widget();
        w.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        return ((GridView) w.findViewById(R.id.grid_view)).getNumColumns();
    }

    /**
     * KEY picks the key, and BOTTOMBUTTONS says whether the bottom row is on, which changes what
     * keys 9 and 10 do.
     */
    private void press(int key, boolean bottom) {
        new MainWidgetProvider().onReceive(app, new Intent("DIALERWIDGET.KEYPRESSED-" + id + "-" + key)
                .putExtra("KEY", key).putExtra("BOTTOMBUTTONS", bottom)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private void refresh() {
        // The per-widget update action makes the provider read the preference file again and
        // redraw.
        new MainWidgetProvider().onReceive(app, new Intent("DIALERWIDGET.WIDGET_UPDATE_" + id).putExtra("WIDGETID", id));
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The centre pixel of a picture. */
    private int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Compares icons by their centre pixel rather than as whole bitmaps.
     */
    private int icon(int k) {
        return centre(((BitmapDrawable) ((ImageView) keyView(k).findViewById(R.id.dialiconfiller)).getDrawable()).getBitmap());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void placedWidgetShowsKeypadNumberAndOptionalBottomRow() {
        // The default keypad has four rows; key 1 is 2 with ABC, and key 9 is star.
        assertEquals(4, rows().getChildCount());
        assertEquals("2", key(1, R.id.dialiconlabel));
        assertEquals("ABC", key(1, R.id.lettersmain));
        assertEquals("*", key(9, R.id.dialiconlabel));
        assertEquals("", number());
        assertEquals(View.VISIBLE, widget().findViewById(R.id.grid_view).getVisibility());

        // Turning on the bottom row adds a fifth row and puts + where star was.
        prefs.edit().putBoolean("showbottombuttons", true).commit();
        refresh();
        assertEquals(5, rows().getChildCount());
        assertEquals("+", key(9, R.id.dialiconlabel));

        // untinted, the call and SMS keys show the call and message pictures
        prefs.edit().putString("phonenumber", "5551234").putString("callcolors", "#FFFFFFFF;#FFFFFFFF")
                .putString("messagecolors", "#FFFFFFFF;#FFFFFFFF").commit();
        refresh();
        // With white tints, bottom-row keys 13 and 14 must match the plain call and message
        // drawables at their centre pixel; NATIVE graphics mode makes those pixels real.
        assertEquals(centre(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_call)), icon(13));
        assertEquals(centre(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_messaging)), icon(14));
    }

    @Test
    public void keysTakeOnlyTheirOwnColour() {
        // With premium on, a number background colour tints only the number area; key 4 has no
        // tint until its own button colour is set.
        GridWidgetService.premium = true;
        prefs.edit().putBoolean("ownnumberbuttoncolor", true).putString("dialernumberbackgroundcolors", "#FFFF0000;#FFFF0000").commit();
        refresh();
        assertEquals(Color.RED, widget().findViewById(R.id.phonenumberlayout).getBackgroundTintList().getDefaultColor());
        assertNull(keyView(4).getBackgroundTintList());
        prefs.edit().putBoolean("ownbuttoncolor", true).putString("buttoncolors", "#FF00FF00;#FF00FF00").commit();
        refresh();
        assertEquals(Color.GREEN, keyView(4).getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void typingAppendsDeletesAndClears() {
        click(keyView(0));
        click(keyView(1));
        click(keyView(2));
        assertEquals("123", number());
        // Key 11, at row 3, column 2, deletes the last digit, and the shortened number is stored
        // in the widget's preferences.
        click(keyView(11));
        assertEquals("12", prefs.getString("phonenumber", null));
        // Code 20 also deletes one digit, and clicking the number field clears it.
        press(20, false);
        assertEquals("1", number());
        click(widget().findViewById(R.id.phonenumber));
        assertEquals("", number());
    }

    @Test
    public void zeroAndStarDependOnBottomRow() {
        // Without the bottom row, key 10 on an empty number gives +; a second press turns the +
        // into 0, and a third appends 0, giving 00.
        press(10, false);
        assertEquals("+", number());
        press(10, false);
        assertEquals("0", number());
        press(10, false);
        assertEquals("00", number());

        // With the bottom row, key 9 takes the number from 00 to +, and key 10 then appends 0 to
        // give +0. Code 21 clears it, so the next key 10 gives 0.
        press(9, true);
        assertEquals("+", number());
        press(10, true);
        assertEquals("+0", number());
        press(21, false);
        press(10, true);
        assertEquals("0", number());
    }

    @Test
    public void keyPressVibratesOnlyWhenEnabled() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration is off by default and follows keypadvibrations as it stands at each press.
        press(4, false);
        assertFalse(shadowOf(vibrator).isVibrating());
        prefs.edit().putBoolean("keypadvibrations", true).commit();
        press(4, false);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void callSmsAndSettingsKeys() {
        prefs.edit().putString("phonenumber", "5551234").commit();
        // With the bottom row, key 13 calls, 14 texts and 12 opens this widget's settings. The
        // call and SMS intents carry the stored number as tel: and smsto: URIs.
        press(13, true);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        press(14, true);
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5551234", sms.getDataString());
        press(12, true);
        Intent settings = started();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void starKeyOpensSettingsWithoutBottomRow() {
        // Without the bottom row, the star key opens settings and adds nothing to the number.
        click(keyView(9));
        assertEquals(Preferences.class.getName(), started().getComponent().getClassName());
        assertEquals("", prefs.getString("phonenumber", ""));
    }

    @Test
    public void trialWindowUnlocksChosenGridSizeFor24Hours() {
        // With contactsize 1, a lite widget shows 4 columns. An fvt one hour old gives 6, and one
        // 25 hours old gives 4 again.
        prefs.edit().putInt("contactsize", 1).commit();
        refresh();
        assertEquals(4, columns());
        prefs.edit().putLong("fvt", System.currentTimeMillis() - 3600_000L).commit();
        refresh();
        assertEquals(6, columns());
        // the grid's store has meanwhile unlocked this process for the young fvt; start afresh
        GridWidgetService.premium = false;
        prefs.edit().putLong("fvt", System.currentTimeMillis() - 25 * 3600_000L).commit();
        refresh();
        assertEquals(4, columns());
    }

    @Test
    public void configurationChangeRefreshesWidgetInChosenLanguage() {
        // The service is created and bound before the configuration broadcast, which the idle then
        // delivers. The language is read from DIALERWIDGETPREFS-0, the file the app-level settings
        // screen saves to, and key 1's letters switch to the set expected for ru.
        Robolectric.setupService(GridWidgetService.class).onBind(new Intent());
        app.getSharedPreferences("DIALERWIDGETPREFS-0", 0).edit().putString("language", "ru").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u0410\u0411\u0412\u0413", key(1, R.id.lettersmain));
    }

    @Test
    public void deletedWidgetLosesItsPreferences() {
        prefs.edit().putString("phonenumber", "123").commit();
        // The deleted broadcast is addressed to the provider class explicitly; once it is
        // delivered, every key in the widget's file is gone.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, MainWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getAll().isEmpty());
    }
}
