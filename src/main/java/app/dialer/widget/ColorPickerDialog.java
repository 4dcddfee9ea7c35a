/*
 * Holds the state of a dialog that edits four colours: a dark and a light text colour, plus an
 * outline colour for each, along with a bold flag and a border width. The picker view reports
 * every change through onColorChanged, which writes the colour into the slot chosen by
 * selectedPanel and editingOutline, redraws the three preview panels and rewrites the hex field.
 * Clicking a panel switches the slot and loads its colour back into the picker. Any other click
 * saves all six values through the preference as one semicolon-joined string and closes the
 * dialog.
 */
package app.dialer.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.meltara.dialerwidget.ColorPickerTextPanelView;
import com.meltara.dialerwidget.ColorPickerTextPreference;
import com.meltara.dialerwidget.ColorPickerView;

public final class ColorPickerDialog extends Dialog implements View.OnClickListener, ColorPickerView.OnColorChangedListener {

    public int borderMax;
    // 0 dark panel, 1 light panel; editingOutline makes the picker edit that panel's outline colour.
    public int selectedPanel;
    public boolean editingOutline = false;
    public int darkColor;
    public int lightColor;
    public int darkOutlineColor;
    public int lightOutlineColor;
    public int bold;
    public int borderWidth;
    public View rootView;
    public ColorPickerView colorPickerView;
    public ColorPickerTextPanelView darkPanel;
    public ColorPickerTextPanelView lightPanel;
    public ColorPickerTextPanelView outlinePanel;
    public CheckBox boldCheckBox;
    public SeekBar borderSeekBar;
    public EditText hexEditText;
    public ColorPickerTextPreference preference;

    public ColorPickerDialog(Context context) {
        super(context);
    }

    /**
     * Reads the slot the picker currently edits; for example, selectedPanel 1 with editingOutline
     * true gives lightOutlineColor.
     */
    public final int getEditedColor() {
        if (editingOutline) {
            return selectedPanel == 0 ? darkOutlineColor : lightOutlineColor;
        }
        return selectedPanel == 0 ? darkColor : lightColor;
    }

    @Override
    public final void onColorChanged(int color) {
        // The colour goes into the same slot that getEditedColor reads, so the picker and the
        // panels stay in step.
        if (editingOutline) {
            if (selectedPanel == 0) darkOutlineColor = color;
            else lightOutlineColor = color;
        } else {
            if (selectedPanel == 0) darkColor = color;
            else lightColor = color;
        }
        updatePanels();
        // The preference loads the first colour before it has looked up the hex field.
        if (hexEditText != null) {
            setHexValue(color);
        }
    }

    public final void updatePanels() {
        darkPanel.setColor(darkColor);
        lightPanel.setColor(lightColor);
        darkPanel.setOutlineColor(darkOutlineColor);
        lightPanel.setOutlineColor(lightOutlineColor);
        // The outline panel shows the outline colour of whichever text panel is selected, so
        // switching text panels also changes what it shows.
        outlinePanel.setColor(selectedPanel == 0 ? darkOutlineColor : lightOutlineColor);
        darkPanel.setBorderWidth(borderWidth);
        lightPanel.setBorderWidth(borderWidth);
        darkPanel.setBold(bold > 0);
        lightPanel.setBold(bold > 0);
        outlinePanel.setBold(bold > 0);
        // Only one panel shows as selected: the outline panel while editingOutline is set,
        // otherwise the dark or light one.
        darkPanel.setSelected(selectedPanel == 0 && !editingOutline);
        lightPanel.setSelected(selectedPanel == 1 && !editingOutline);
        outlinePanel.setSelected(editingOutline);
    }

    public final void setHexValue(int color) {
        // colorToHex gives "#aarrggbb"; without the alpha bar the alpha digits are left out.
        String hex = DialerUtils.colorToHex(color).substring(colorPickerView.getAlphaSliderVisible() ? 1 : 3);
        hexEditText.setText(hex);
        // The cursor is put at the end, so further typing goes after the value.
        hexEditText.setSelection(hex.length());
    }

    @Override
    public final void onClick(View v) {
        if (v == darkPanel || v == lightPanel) {
            selectedPanel = v == darkPanel ? 0 : 1;
            editingOutline = false;
            // Passing true makes the picker call onColorChanged, which redraws the panels and
            // rewrites the hex field for the newly chosen slot.
            colorPickerView.setColor(getEditedColor(), true);
        } else if (v == outlinePanel) {
            // selectedPanel is kept, so the outline being edited belongs to the last chosen text
            // panel.
            editingOutline = true;
            colorPickerView.setColor(getEditedColor(), true);
        } else {
            // The order is dark, light, dark outline, light outline, bold flag, border width.
            preference.persistColor(DialerUtils.colorToHex(darkColor) + ";" + DialerUtils.colorToHex(lightColor) + ";"
                    + DialerUtils.colorToHex(darkOutlineColor) + ";" + DialerUtils.colorToHex(lightOutlineColor) + ";"
                    + bold + ";" + borderWidth);
            dismiss();
        }
    }

    @Override
    public final Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // The four colours are stored as one array, in the order onRestoreInstanceState reads them
        // back.
        state.putIntArray("colors", new int[]{darkColor, lightColor, darkOutlineColor, lightOutlineColor});
        state.putInt("selectedPanel", selectedPanel);
        state.putBoolean("editingOutline", editingOutline);
        return state;
    }

    @Override
    public final void onRestoreInstanceState(Bundle state) {
        // The window restores the bold box, the border bar and the hex field; the colours come back
        // from the bundle.
        super.onRestoreInstanceState(state);
        int[] colors = state.getIntArray("colors");
        darkColor = colors[0];
        lightColor = colors[1];
        darkOutlineColor = colors[2];
        lightOutlineColor = colors[3];
        selectedPanel = state.getInt("selectedPanel");
        editingOutline = state.getBoolean("editingOutline");
        // Loading the edited colour with callback true also redraws the panels and the hex field
        // from the restored values.
        colorPickerView.setColor(getEditedColor(), true);
    }
}
