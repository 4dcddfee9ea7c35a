/*
 * A preview panel that draws a text label centred in its area, in a fill colour, optionally over
 * an outline of the text, inside a frame. Each setter stores its value and calls invalidate, so
 * onDraw paints from the fields alone. The dialog pushes colours, border width, bold and selection
 * into it.
 */
package com.meltara.dialerwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerTextPanelView extends View {

    public final float density;
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint framePaint = new Paint();

    public String text = "";
    public int color = Color.BLACK;
    public int outlineColor = Color.BLACK;
    public int borderWidth = 0;
    public int borderColor = Color.GRAY;
    public boolean bold = false;

    public ColorPickerTextPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density converts the dp sizes used here to pixels: text size 16, frame 1 or 3.
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
        framePaint.setStyle(Paint.Style.STROKE);
    }

    public void setText(int resId) {
        text = getContext().getString(resId);
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
        invalidate();
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background colour is the view's background; the frame is drawn thicker when the
        // panel is the selected one.
        float frame = (isSelected() ? 3 : 1) * density;
        framePaint.setColor(borderColor);
        framePaint.setStrokeWidth(frame);
        // The rectangle is inset by half the stroke so the centred stroke stays inside the view; a
        // 3 px frame is drawn on a rectangle inset by 1.5 px.
        canvas.drawRect(frame / 2, frame / 2, getWidth() - frame / 2, getHeight() - frame / 2, framePaint);

        textPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        float x = getWidth() / 2f;
        // ascent is negative, so this puts the text's vertical centre at the view's middle; height
        // 100, ascent -15 and descent 4 give a baseline of (100 + 15 - 4) / 2 = 55.5.
        float y = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f;
        if (borderWidth > 0) {
            // The stroke is centred on the glyph edges, so twice the width leaves borderWidth
            // pixels outside the text.
            textPaint.setStyle(Paint.Style.STROKE);
            // borderWidth is taken as pixels and is not scaled by density.
            textPaint.setStrokeWidth(2 * borderWidth);
            textPaint.setColor(outlineColor);
            canvas.drawText(text, x, y, textPaint);
        }
        // The fill is drawn last so it covers the inner half of the outline stroke.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);
        canvas.drawText(text, x, y, textPaint);
    }
}
