/*
 * Mirrors the bold check box into the dialog's bold field as 1 or 0, then redraws all three
 * preview panels.
 */
package app.dialer.widget;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

	public final ColorPickerDialog dialog;

	public CheckChangeListener(ColorPickerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		dialog.bold = isChecked ? 1 : 0;
		dialog.updatePanels();
	}
}
