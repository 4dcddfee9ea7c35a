/*
 * Copies each seek bar position into the dialog's border width and redraws the panels, whether the
 * change came from the user or from code.
 */
package app.dialer.widget;

import android.widget.SeekBar;

public final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {

	public final ColorPickerDialog dialog;

	public SliderChangeListener(ColorPickerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		dialog.borderWidth = progress;
		dialog.updatePanels();
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
