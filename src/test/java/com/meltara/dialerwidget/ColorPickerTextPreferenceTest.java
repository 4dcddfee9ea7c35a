/*
 * Opens the colour preferences of a placed widget and drives the ColorPickerDialog through its hex
 * field, panels, bold box and border bar. OK writes a semicolon-separated value into the working
 * preferences: four #aarrggbb colours, a bold flag and a border width. The tests read that value
 * back.
 */
package com.meltara.dialerwidget;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import app.dialer.widget.ColorPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTextPreferenceTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /**
     * Opens Preferences for a new widget, clicks the preference with this key and returns the
     * dialog it shows.
     */
    static ColorPickerDialog openDialog(String key) {
        Preferences a = PreferencesTest.open(TestSupport.placeWidget());
        PreferencesTest.click(a, key);
        ColorPickerDialog d = ((ColorPickerTextPreference) a.findPreference(key)).dialog;
        assertTrue(d.isShowing());
        return d;
    }

    static void hex(ColorPickerDialog d, String text) {
        ((EditText) d.findViewById(R.id.hex_edit)).setText(text);
    }

    @Test
    public void dialogStoresSixPartValue() {
        GridWidgetService.premium = true;
        ColorPickerDialog d = openDialog("dialnumbercolors");
        // The first hex goes to the panel open when the dialog starts, which the stored value
        // lists second; the dark panel's colour comes first and the outline's third.
        hex(d, "A0B0C0");
        d.findViewById(R.id.dark_panel).performClick();
        hex(d, "0a0b0c");
        d.findViewById(R.id.outline_panel).performClick();
        hex(d, "010203");
        ((CheckBox) d.findViewById(R.id.bold_check)).setChecked(true);
        ((SeekBar) d.findViewById(R.id.border_seekbar)).setProgress(5);
        d.findViewById(R.id.ok_button).performClick();
        assertFalse(d.isShowing());
        // Six-digit hex gets alpha ff and is stored in lower case; the fourth colour is untouched,
        // bold is 1 and the border 5.
        assertEquals("#ff0a0b0c;#ffa0b0c0;#ff010203;#ff808080;1;5",
                PreferencesTest.working().getString("dialnumbercolors", null));
    }

    @Test
    public void badHexIgnored() {
        ColorPickerDialog d = openDialog("backgroundcolors");
        hex(d, "a0b0c0");
        // This test does not set premium; after a six-digit entry and an invalid one, the picker
        // still holds 0xc0ffffff.
        hex(d, "zzzzzzzz");
        assertEquals(0xc0ffffff, d.colorPickerView.getColor());
        d.findViewById(R.id.ok_button).performClick();
        // The stored value keeps #c0ffffff in the second place, with bold and border stored as 0.
        assertEquals("#c0000000;#c0ffffff;#ff808080;#ff808080;0;0",
                PreferencesTest.working().getString("backgroundcolors", null));
    }
}
