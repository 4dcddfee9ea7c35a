/*
 * Draws a checkerboard of white and light gray squares, each squareSize pixels, over its bounds;
 * the colour picker uses it behind its alpha bar.
 */
package app.dialer.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class SwatchDrawable extends Drawable {

	public final int squareSize;
	public final Paint paint = new Paint();

	public SwatchDrawable(int squareSize) {
		this.squareSize = squareSize;
	}

	@Override
	public final void draw(Canvas canvas) {
		// White and gray squares alternate in rows and columns, so transparent colours on top show.
		Rect bounds = getBounds();
		canvas.save();
		// Clipping trims the last row and column, which go past the bounds when the size is not a
		// multiple of squareSize.
		canvas.clipRect(bounds);
		for (int row = 0, y = bounds.top; y < bounds.bottom; row++, y += squareSize) {
			for (int col = 0, x = bounds.left; x < bounds.right; col++, x += squareSize) {
				paint.setColor((row + col) % 2 == 0 ? Color.WHITE : 0xFFCBCBCB);
				canvas.drawRect(x, y, x + squareSize, y + squareSize, paint);
			}
		}
		canvas.restore();
	}

	/**
	 * Alpha and colour filters are ignored.
	 */
	@Override
	public final void setAlpha(int alpha) {
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public final int getOpacity() {
		// Every square is an opaque colour, so the whole area is covered.
		return PixelFormat.OPAQUE;
	}
}
