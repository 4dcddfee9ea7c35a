/*
 * Stores a color setting as one text value that holds several colors and flags, and lets the user
 * edit it in a color picker dialog. Attributes read at construction decide which dialog controls
 * are shown. Binding the row draws a two-color swatch in the widget frame. A click builds a
 * ColorPickerDialog seeded from the stored text and gives it a back-reference to this preference.
 * While that dialog is open, its state is saved in SavedState and the dialog is rebuilt when the
 * state is restored.
 */
package com.meltara.dialerwidget;

import app.dialer.widget.DialerUtils;
import app.dialer.widget.SwatchDrawable;
import app.dialer.widget.SliderChangeListener;
import app.dialer.widget.CheckChangeListener;
import app.dialer.widget.HexTextWatcher;
import app.dialer.widget.ColorPickerDialog;
import app.dialer.widget.SavedState;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerTextPreference extends Preference implements Preference.OnPreferenceClickListener {
    /**
     * Last dialog built by showDialog; onSaveInstanceState saves dialog state only when this is
     * set and still showing.
     */
    public ColorPickerDialog dialog;
    /**
     * Holds only one part, so showDialog finds fewer than five parts here and takes both bold and
     * border width as 0.
     */
    public String colorValue = "#FF000000";
    /**
     * Row view from the last onBindView; updatePreviewImage draws nothing while it is null.
     */
    public View view;
    /**
     * Display density set in readAttributes and used to turn dp sizes into pixels, so density 2
     * makes the 31dp swatch 62 pixels wide.
     */
    public float density = 0;
    public boolean alphaSliderEnabled = false;
    public boolean boldText = true;
    public boolean borderSliderEnabled;
	/**
	 * Without attributes this stays false, but an attribute set that lacks borderColor turns it
	 * true.
	 */
	public boolean borderColorEnabled;
	/**
	 * Becomes the maximum of the border seek bar, replacing the 8 that showDialog sets first.
	 */
	public int borderMax = 8;


	/**
	 * Without attributes every option keeps its field default.
	 */
	public ColorPickerTextPreference(Context context) {
        super(context);
        readAttributes(null);
    }
    public ColorPickerTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }
    public ColorPickerTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * Attributes are looked up with a null namespace, so they must be unprefixed in the XML.
     * Registering this object as its own click listener is what makes a click open the dialog.
     */
    public final void readAttributes(AttributeSet attrs) {
        density = getContext().getResources().getDisplayMetrics().density;
        setOnPreferenceClickListener(this);
        if (attrs != null) {
            alphaSliderEnabled = attrs.getAttributeBooleanValue(null, "alphaSlider", false);
            boldText = attrs.getAttributeBooleanValue(null, "boldText", true);
            
            borderSliderEnabled = attrs.getAttributeBooleanValue(null, "borderSlider", false);
            borderColorEnabled = attrs.getAttributeBooleanValue(null, "borderColor", true);
            borderMax = attrs.getAttributeIntValue(null, "borderMax", 8);

        }
    }

    @Override
    public final void onBindView(View view) {
        super.onBindView(view);
        // Kept so that persistColor can redraw the swatch after the row has been bound.
        this.view = view;
        updatePreviewImage();
    }

    public final void persistColor(String colorValue) {
        // A non-persistent preference still updates the field and the preview below.
        if (isPersistent())
            persistString(colorValue);
        this.colorValue = colorValue;
        updatePreviewImage();
        // Without a change listener the value is still kept and previewed.
        callChangeListener(colorValue);
    }

    /**
     * Rebuilds the swatch from scratch on each call and puts it into the row's widget frame.
     */
    public final void updatePreviewImage() {
        if (view != null) {
            final ImageView imageView = new ImageView(getContext());
            LinearLayout widgetFrameView = ((LinearLayout) view.findViewById(android.R.id.widget_frame));
            // A layout without a widget frame gets no swatch.
            if (widgetFrameView == null) return;
            widgetFrameView.setVisibility(View.VISIBLE);
            widgetFrameView.setPadding(
                    widgetFrameView.getPaddingLeft(),
                    widgetFrameView.getPaddingTop(),
                    (int) (8 * density),
                    widgetFrameView.getPaddingBottom());
            // remove already create preview image
            int count = widgetFrameView.getChildCount();
            // Clearing first leaves the frame with exactly one swatch after repeated binds or
            // color changes.
            if (count > 0) {
                widgetFrameView.removeViews(0, count);
            }
            widgetFrameView.addView(imageView);
            widgetFrameView.setMinimumWidth(0);
            imageView.setBackgroundDrawable(new SwatchDrawable((int) (5 * density)));

            // A 31dp square, for example 93 by 93 pixels at density 3.
            int width = (int) (31 * density);
            int height =(int) (31 * density);
            // Parts 0 and 1 of the stored value give the two swatch colors.
            int bgColor = DialerUtils.parseColorAt(0, colorValue);
            int fgColor = DialerUtils.parseColorAt(1, colorValue);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // split the swatch along its diagonal: first color below, second color above
            for (int i = 0; i < w; i++) {
                // Starting j at i visits each pair once and mirrors it. For pixel (2,5), j > i, so
                // (2,5) gets bgColor and (5,2) gets fgColor. Diagonal pixels, where i equals j,
                // get fgColor.
                for (int j = i; j < h; j++) {
                    bitmap.setPixel(i, j, j > i ? bgColor : fgColor);
                    if (i != j)
                        bitmap.setPixel(j, i, j > i ? fgColor : bgColor);
                }
            }
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Called with null on a click, or with the saved bundle when state is restored.
     */
    public final void showDialog(Bundle state) {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext());
        dialog.borderMax = 8;
        dialog.selectedPanel = 0;
        dialog.getWindow().setFormat(PixelFormat.RGBA_8888);
        // Parts 0 to 3 seed the dark color, light color, dark outline and light outline.
        dialog.darkColor = DialerUtils.parseColorAt(0, colorValue);
        dialog.lightColor = DialerUtils.parseColorAt(1, colorValue);
        dialog.darkOutlineColor = DialerUtils.parseColorAt(2, colorValue);
        dialog.lightOutlineColor = DialerUtils.parseColorAt(3, colorValue);
        // the stored value is a ';'-separated list: four colors, the bold flag and the border width
        int bold = 0;
        if (colorValue != null) {
            String[] parts = colorValue.split("[;]");
            // For a value such as "a;b;c;d;1;4", bold becomes 1 and the border width becomes 4. A
            // part that is not a number falls back to 0.
            if (parts.length > 4) {
                try {
                    bold = Integer.parseInt(parts[4]);
                } catch (Exception e) {
                    bold = 0;
                }
            }
        }
        dialog.bold = bold;
        int borderWidth = 0;
        if (colorValue != null) {
            String[] parts = colorValue.split("[;]");
            if (parts.length > 5) {
                try {
                    borderWidth = Integer.parseInt(parts[5]);
                } catch (Exception e) {
                    borderWidth = 0;
                }
            }
        }
        dialog.borderWidth = borderWidth;
        // rootView is kept so that every later lookup of a child view goes through it.
        dialog.setContentView(dialog.rootView = ((LayoutInflater) dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(2131230723, null));
        dialog.setTitle(2131492934);
        dialog.setCanceledOnTouchOutside(false);
        dialog.colorPickerView = (ColorPickerView) dialog.rootView.findViewById(2131099705);
        dialog.darkPanel = (ColorPickerTextPanelView) dialog.rootView.findViewById(2131099744);
        dialog.lightPanel = (ColorPickerTextPanelView) dialog.rootView.findViewById(2131099711);
        dialog.outlinePanel = (ColorPickerTextPanelView) dialog.rootView.findViewById(2131099698);
        dialog.boldCheckBox = (CheckBox) dialog.rootView.findViewById(2131099697);
        dialog.borderSeekBar = (SeekBar) dialog.rootView.findViewById(2131099699);
        dialog.borderSeekBar.setProgress(dialog.borderWidth);
        dialog.borderSeekBar.setMax(dialog.borderMax);
        dialog.borderSeekBar.setVisibility(View.GONE);
        // The choice of panel decides which color seeds the picker and whose outline color the
        // outline panel shows.
        if (!DialerUtils.isDarkMode(dialog.getContext())) {
            dialog.selectedPanel = 1;
        }
        // Any positive value checks the box, so a stored 2 counts as bold.
        dialog.boldCheckBox.setChecked(dialog.bold > 0);
        dialog.boldCheckBox.setOnCheckedChangeListener(new CheckChangeListener(dialog));
        ((LinearLayout) dialog.darkPanel.getParent())
                .setPadding(Math.round(dialog.colorPickerView.getDrawingOffset()), 0, Math.round(dialog.colorPickerView.getDrawingOffset()), 0);
        // The dialog itself handles clicks on the three panels and on one more view.
        dialog.darkPanel.setOnClickListener(dialog);
        dialog.lightPanel.setOnClickListener(dialog);
        dialog.outlinePanel.setOnClickListener(dialog);
        dialog.rootView.findViewById(2131099760).setOnClickListener(dialog);
        dialog.colorPickerView.setOnColorPickerChangedListener(dialog);
        dialog.darkPanel.setColor(dialog.darkColor);
        dialog.lightPanel.setColor(dialog.lightColor);
        dialog.darkPanel.setOutlineColor(dialog.darkOutlineColor);
        dialog.lightPanel.setOutlineColor(dialog.lightOutlineColor);
        dialog.outlinePanel.setBorderWidth(0);
        dialog.darkPanel.setBackgroundColor(-1609560048);
        dialog.lightPanel.setBackgroundColor(-1593835521);
        dialog.darkPanel.setBorderColor(-521138160);
        dialog.lightPanel.setBorderColor(-521138160);
        dialog.outlinePanel.setBorderColor(-535760880);
        dialog.outlinePanel.setText(2131492890);
        dialog.darkPanel.setText(2131492930);
        dialog.lightPanel.setText(2131492996);
        dialog.colorPickerView.setColor(dialog.selectedPanel == 0 ? dialog.darkColor : dialog.lightColor, true);
        dialog.outlinePanel.setColor((dialog.selectedPanel == 0 ? dialog.darkPanel : dialog.lightPanel).getOutlineColor());
        dialog.updatePanels();
        dialog.borderSeekBar.setOnSeekBarChangeListener(new SliderChangeListener(dialog));
        // Stored before show so that onSaveInstanceState can find the open dialog.
        this.dialog = dialog;
        dialog.preference = this;
        dialog.colorPickerView.setAlphaSliderVisible(alphaSliderEnabled);
        // Both border views are shown only when the border slider was enabled in the attributes.
        DialerUtils.setChildrenVisibility(dialog.rootView, new int[]{2131099699, 2131099700}, borderSliderEnabled ? View.VISIBLE : View.GONE);
        dialog.outlinePanel.setVisibility(borderColorEnabled ? View.VISIBLE : View.GONE);
        View boldView = dialog.boldCheckBox;
        if (boldView != null) {
            boldView.setVisibility(boldText ? View.VISIBLE : View.GONE);
        }
        // The maximum is set before the progress, so the progress is checked against the final
        // range; SeekBar clamps a stored width of 10 to 8.
        dialog.borderMax = borderMax;
        SeekBar borderSeekBar = dialog.borderSeekBar;
        if (borderSeekBar != null) {
            borderSeekBar.setMax(borderMax);
            dialog.borderSeekBar.setProgress(dialog.borderWidth);
        }
        dialog.hexEditText = (EditText) dialog.rootView.findViewById(2131099706);
        dialog.setHexValue(dialog.colorPickerView.getColor());
        // Six hex digits without the alpha slider and eight with it, matching RGB and ARGB.
        int maxLength = !dialog.colorPickerView.getAlphaSliderVisible() ? 6 : 8;
        dialog.hexEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        dialog.hexEditText.addTextChangedListener(new HexTextWatcher(dialog));
        // Restoring comes after every view and listener is set up, so the saved values replace the
        // seeded ones.
        if (state != null) {
            this.dialog.onRestoreInstanceState(state);
        }
        this.dialog.show();
    }

    @Override
    public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted text is used, with the current field as fallback.
        // Otherwise the default from onGetDefaultValue is used.
        persistColor(restoreValue ? getPersistedString(colorValue): (String) defaultValue);
    }

    @Override
    public final Object onGetDefaultValue(TypedArray ta, int index) {
        // The XML default is read as raw text, in the same format as the stored value.
        return ta.getString(index);
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // When no dialog is open, only the base state is saved.
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }
        SavedState dialogState = new SavedState(superState);
        dialogState.dialogBundle = dialog.onSaveInstanceState();
        return dialogState;
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Null state, or state of another type, goes straight to the base class.
        if (state == null || !(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState dialogState = (SavedState) state;
        super.onRestoreInstanceState(dialogState.getSuperState());
        // Reopens the dialog, which then takes its saved bundle.
        showDialog(dialogState.dialogBundle);
    }

    // OnPreferenceClickListener

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        showDialog(null);
        // Returning false leaves the click unhandled, so Preference carries on with its default
        // click handling.
        return false;
    }

}
