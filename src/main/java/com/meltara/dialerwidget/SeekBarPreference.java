/*
 * A dialog preference that edits one integer with a seek bar whose position is offset by a
 * minimum. The constructor reads the message, unit text, default and max from the android
 * attribute namespace and min from the app namespace. The bar runs from 0 to range, and the shown
 * and saved value is progress plus minValue. showDialog puts onClick on the positive button;
 * onClick saves the value and closes the dialog.
 */
package com.meltara.dialerwidget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Namespaces used to look up the XML attributes: android for dialogMessage, text, defaultValue
     * and max, and the app namespace for min.
     */
    private static final String androidns = "http://schemas.android.com/apk/res/android", resns="http://schemas.android.com/apk/res-auto";

    public SeekBar seekBar;
    public TextView valueView;
    public TextView messageView;

    public final Context context;

    public final String dialogMessage, unitText;

    /**
     * range is max minus min: with min 10 and max 100 the bar spans 0 to 90 and shows values from
     * 10 to 100.
     */
    public final int defaultValue, minValue, range;
    public int currentValue =0;

    public SeekBarPreference(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);
        this.context= context;

        // A string resource reference takes priority; without one (id 0) the literal attribute
        // text is used, which may be null.
        int tid = attributeSet.getAttributeResourceValue(androidns,
                "dialogMessage", 0);

        if (tid == 0)
            dialogMessage = attributeSet.getAttributeValue(androidns,
                    "dialogMessage");
        else
            dialogMessage = context.getString(tid);

        tid = attributeSet.getAttributeResourceValue(androidns, "text", 0);

        if (tid == 0)
            unitText = attributeSet.getAttributeValue(androidns, "text");
        else
            unitText = context.getString(tid);

        defaultValue = attributeSet.getAttributeIntValue(androidns,
                "defaultValue", 0);

        minValue = attributeSet.getAttributeIntValue(resns, "min", 0);
        // Without a max attribute the upper bound is 100.
        range = attributeSet.getAttributeIntValue(androidns, "max", 100)-minValue;
    }

    /**
     * DialogPreference calls this after onCreateDialogView, so this progress, currentValue minus
     * minValue, replaces the one set there; currentValue 40 with min 10 puts the bar at 30.
     */
    public final void onBindDialogView(View v) {

        super.onBindDialogView(v);

        seekBar.setMax(range);
        seekBar.setProgress(currentValue - minValue);
    }

    public final void onClick(View view) {

        // The value is saved only when the positive button is pressed, through showDialog's
        // listener, only if this preference persists, and only if a change listener accepts it.
        if(shouldPersist() && callChangeListener(seekBar.getProgress()+minValue))
        {
            currentValue = seekBar.getProgress()+minValue;
            persistInt(seekBar.getProgress()+minValue);
        }

        AlertDialog dialog = (AlertDialog) getDialog();

        if(dialog != null)
            dialog.dismiss();
    }

    /**
     * Builds the dialog body: an optional message, a large centred value label and the seek bar,
     * stacked vertically.
     */
    public final View onCreateDialogView() {

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(6, 6, 6, 6);

        if (dialogMessage != null) {

            messageView = new TextView(context);
            messageView.setPadding(30, 10, 30, 10);
            messageView.setText(dialogMessage);
            linearLayout.addView(messageView);

        }

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.addView(valueView, params);

        seekBar = new SeekBar(context);

        seekBar.setOnSeekBarChangeListener(this);

        linearLayout.addView(seekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Loads the persisted value, or the XML default if nothing is stored, then raises it to at
        // least minValue.
        if(shouldPersist())
            currentValue = getPersistedInt(defaultValue);

        if(currentValue<minValue)
            currentValue = minValue;

        seekBar.setMax(range);
        seekBar.setProgress(currentValue);

        return linearLayout;
    }

    public final void onProgressChanged(SeekBar seek, int progress, boolean fromFinger) {

        // For example, progress 30 with min 10 and unit "%" shows "40 %"; without unit text only
        // "40" is shown.
        String text = String.valueOf(progress+minValue);
        valueView.setText(unitText == null ? text : text + " " + unitText);
    }

    public final void onStartTrackingTouch(SeekBar seek) {
    }

    public final void onStopTrackingTouch(SeekBar seek) {
    }

    /**
     * Replacing the positive button's listener after the dialog is shown stops the button from
     * closing the dialog on its own; onClick saves and then dismisses it.
     */
    public final void showDialog(Bundle b) {

        super.showDialog(b);

        Button btn = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setOnClickListener(this);

    }

    @Override
    public final void onSetInitialValue(boolean restore, Object defaultValue) {

        super.onSetInitialValue(restore, defaultValue);

        // When restoring, the persisted value (or the XML default) is kept minus minValue, and a
        // non-persisting preference starts at 0. Otherwise the supplied default, which must be an
        // Integer, is used minus minValue.
        if (restore) {

            if(shouldPersist())
                currentValue = getPersistedInt(this.defaultValue)-minValue;
            else currentValue = 0;

        } else
            currentValue = ((Integer) defaultValue)-minValue;
    }
}
