/*
 * A colour picker made of a saturation/value square, a vertical hue bar to its right and, when
 * enabled, an alpha bar below. The colour is kept both as an ARGB int and as alpha, hue,
 * saturation and value: setColor splits the int into these parts, and touches change one part and
 * rebuild the int, then report it to the listener. computeRects places the parts from the current
 * size before each draw and at touch down, so drawing and hit tests agree. A listener has to be
 * set before setColor is called with callback true and before any touch, because both call it
 * without checking.
 */
package com.meltara.dialerwidget;

import app.dialer.widget.SwatchDrawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    // Sizes in dp: the hue and alpha bars, the gap between the parts, and the padding around them
    // (wide enough for the markers, which stick out of the parts).
    public static final float BAR_SIZE = 30f;
    public static final float SPACING = 10f;
    public static final float OFFSET = 10f;

    public final float density;
    /**
     * Padding in pixels around all the parts.
     */
    public final float drawingOffset;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Checkerboard with 5 dp squares, drawn behind the alpha gradient.
     */
    public final SwatchDrawable alphaSwatch;

    public final RectF satValRect = new RectF();
    public final RectF hueRect = new RectF();
    public final RectF alphaRect = new RectF();

    public OnColorChangedListener listener;
    public boolean alphaSliderVisible = false;

    // The color as last set; hue, saturation and value follow it, and touches rebuild it from them.
    public int color = Color.BLACK;
    /**
     * alpha runs from 0 to 255, hue from 0 to 360 degrees, sat and val from 0 to 1.
     */
    public int alpha = 255;
    public float hue = 0f;
    public float sat = 0f;
    public float val = 0f;

    // The part a touch started in: 0 none, 1 saturation/value square, 2 hue bar, 3 alpha bar.
    public int touchedPart = 0;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        drawingOffset = OFFSET * density;
        alphaSwatch = new SwatchDrawable((int) (5 * density));
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
    }

    public void setOnColorPickerChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public float getDrawingOffset() {
        return drawingOffset;
    }

    public void setAlphaSliderVisible(boolean visible) {
        // A layout is requested only on a change, since the measured height depends on whether the
        // alpha bar is shown.
        if (alphaSliderVisible != visible) {
            alphaSliderVisible = visible;
            requestLayout();
            invalidate();
        }
    }

    public boolean getAlphaSliderVisible() {
        return alphaSliderVisible;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        // colorToHSV ignores alpha, so alpha is taken from the int separately.
        Color.colorToHSV(color, hsv);
        this.color = color;
        alpha = Color.alpha(color);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        invalidate();
        // With callback false the view updates without notifying the listener.
        if (callback) {
            listener.onColorChanged(color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The square takes the width left beside the hue bar; the alpha bar goes below it.
        float bar = BAR_SIZE * density;
        float spacing = SPACING * density;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // An unbounded width falls back to 300 dp.
            width = Math.round(300 * density);
        }
        // For example, width 1080 at density 3: offset 30, bar 90 and spacing 30 give a 900 px
        // square and a height of 960, or 1080 with the alpha bar.
        float square = width - 2 * drawingOffset - bar - spacing;
        float height = square + 2 * drawingOffset;
        if (alphaSliderVisible) {
            height += spacing + bar;
        }
        // resolveSize honours an exact or at-most height given by the parent.
        setMeasuredDimension(width, resolveSize(Math.round(height), heightMeasureSpec));
    }

    public final void computeRects() {
        float bar = BAR_SIZE * density;
        float spacing = SPACING * density;
        float left = drawingOffset;
        float top = drawingOffset;
        float right = getWidth() - drawingOffset;
        float bottom = getHeight() - drawingOffset;
        if (alphaSliderVisible) {
            // The alpha bar spans the full width at the bottom; the area above loses its height
            // plus one gap.
            alphaRect.set(left, bottom - bar, right, bottom);
            bottom -= bar + spacing;
        } else {
            alphaRect.setEmpty();
        }
        // The hue bar sits at the right edge; the square fills the rest to its left, minus the
        // gap.
        hueRect.set(right - bar, top, right, bottom);
        satValRect.set(left, top, right - bar - spacing, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        computeRects();
        // Full saturation and value of the current hue, which is the colour of the square's
        // top-right corner.
        int hueColor = Color.HSVToColor(new float[]{hue, 1f, 1f});

        // Saturation grows from left to right, value falls from top to bottom.
        Shader valShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.left, satValRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader satShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.right, satValRect.top,
                Color.WHITE, hueColor, Shader.TileMode.CLAMP);
        // Multiplying the two gradients gives white at top left, the pure hue at top right and
        // black along the bottom.
        paint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(satValRect, paint);

        // The hue bar runs from 360 at the top to 0 at the bottom.
        int[] hues = new int[361];
        // There are 361 stops, one per degree, reversed so that the top is hue 360 and the bottom
        // is hue 0.
        for (int i = 0; i <= 360; i++) {
            hues[i] = Color.HSVToColor(new float[]{360 - i, 1f, 1f});
        }
        paint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom,
                hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        paint.setShader(null);

        // The marker is black over light, weakly saturated areas and white elsewhere, so it stays
        // visible.
        markerPaint.setColor(val > 0.5f && sat < 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(satValRect.left + sat * satValRect.width(), satValRect.top + (1f - val) * satValRect.height(),
                6 * density, markerPaint);

        markerPaint.setColor(Color.DKGRAY);
        // Hue 90 gives 1 - 90 / 360 = 0.75, so the marker sits three quarters of the way down.
        float hueY = hueRect.top + (1f - hue / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left - 2 * density, hueY - 2 * density, hueRect.right + 2 * density, hueY + 2 * density, markerPaint);

        if (alphaSliderVisible) {
            // Opaque on the left, transparent on the right, over a checkerboard.
            alphaSwatch.setBounds(Math.round(alphaRect.left), Math.round(alphaRect.top),
                    Math.round(alphaRect.right), Math.round(alphaRect.bottom));
            alphaSwatch.draw(canvas);
            int rgb = Color.HSVToColor(new float[]{hue, sat, val});
            paint.setShader(new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top,
                    rgb | 0xFF000000, rgb & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            paint.setShader(null);
            // Alpha 255 puts the marker at the left edge and alpha 0 at the right edge.
            float alphaX = alphaRect.left + (1f - alpha / 255f) * alphaRect.width();
            canvas.drawRect(alphaX - 2 * density, alphaRect.top - 2 * density, alphaX + 2 * density, alphaRect.bottom + 2 * density, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Rects are recomputed so that a touch arriving before the first draw still hits
                // the right part.
                computeRects();
                // The square is checked first, then the hue bar, then the alpha bar; a touch in
                // the padding or gaps selects nothing.
                touchedPart = satValRect.contains(event.getX(), event.getY()) ? 1
                        : hueRect.contains(event.getX(), event.getY()) ? 2
                        : alphaSliderVisible && alphaRect.contains(event.getX(), event.getY()) ? 3 : 0;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;
            // Other actions, such as cancel, reset the part and leave the event unconsumed.
            default:
                touchedPart = 0;
                return false;
        }
        // A gesture that began outside every part is not consumed, so its later events are not
        // delivered here.
        if (touchedPart == 0) return false;
        // Moves keep editing the part chosen at down, even when outside it; clamp keeps the value
        // within that part's range.
        moveMarker(event.getX(), event.getY());
        // Up applies its position first, then ends the gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) touchedPart = 0;
        return true;
    }

    public final void moveMarker(float x, float y) {
        switch (touchedPart) {
            case 1:
                // A touch 25% across and 25% down the square gives sat 0.25 and val 0.75.
                sat = clamp((x - satValRect.left) / satValRect.width());
                val = 1f - clamp((y - satValRect.top) / satValRect.height());
                break;
            case 2:
                hue = 360f * (1f - clamp((y - hueRect.top) / hueRect.height()));
                break;
            case 3:
                // The left end is opaque, so x at 40% across gives alpha round(255 * 0.6) = 153.
                alpha = Math.round(255f * (1f - clamp((x - alphaRect.left) / alphaRect.width())));
                break;
        }
        // Only the touched part changed; the other parts come from the stored fields.
        color = Color.HSVToColor(alpha, new float[]{hue, sat, val});
        invalidate();
        listener.onColorChanged(color);
    }

    /**
     * Limits f to the range 0 to 1, so a drag past a part's edge stops at its end.
     */
    public static float clamp(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }
}
