package app.dialer.widget;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

public final class HexTextWatcher implements TextWatcher {

	public final ColorPickerDialog dialog;

	public HexTextWatcher(ColorPickerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
		// Only a complete value counts: 8 digits with the alpha bar, else 6 digits that keep the
		// picker's alpha.
		boolean withAlpha = dialog.colorPickerView.getAlphaSliderVisible();
		// Shorter input while typing is ignored without touching the picker.
		if (s.length() != (withAlpha ? 8 : 6)) return;
		int color;
		try {
			// Anything that is not hex throws here and leaves the colour unchanged.
			color = Color.parseColor("#" + s);
		} catch (IllegalArgumentException e) {
			return;
		}
		int current = dialog.colorPickerView.getColor();
		if (!withAlpha) {
			// Keeps the picker's alpha. Current 0x80123456 and typed "ffffff" give 0x80ffffff.
			color = (current & 0xFF000000) | (color & 0x00FFFFFF);
		}
		// The field is rewritten when the picker reports the colour; an equal colour ends there.
		if (color != current) {
			dialog.colorPickerView.setColor(color, true);
		}
	}
}
