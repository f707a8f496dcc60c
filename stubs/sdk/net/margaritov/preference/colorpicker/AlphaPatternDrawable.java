/*
 * Stand-in for the colour picker library's AlphaPatternDrawable
 * (net.margaritov.preference.colorpicker.AlphaPatternDrawable): a grey-and-white checkerboard of
 * squares of the given size, drawn behind a colour so that its transparency shows.
 */
package net.margaritov.preference.colorpicker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills the bounds with squares, white where row plus column is even and grey otherwise, cropping
 * the squares at the edges; a size below 1 becomes 1.
 */
public class AlphaPatternDrawable extends Drawable {
	private final int _rectangleSize;
	private final Paint _paint = new Paint();

	public AlphaPatternDrawable(int rectangleSize) {
		_rectangleSize = Math.max(1, rectangleSize);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		for (int top = bounds.top, row = 0; top < bounds.bottom; top += _rectangleSize, row++) {
			for (int left = bounds.left, column = 0; left < bounds.right; left += _rectangleSize, column++) {
				_paint.setColor((row + column) % 2 == 0 ? 0xFFFFFFFF : 0xFFCBCBCB);
				canvas.drawRect(left, top, Math.min(left + _rectangleSize, bounds.right),
						Math.min(top + _rectangleSize, bounds.bottom), _paint);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		_paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		_paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
