/*
 * Empty drawable: it draws nothing, reports itself transparent and ignores alpha and filters, so
 * an ImageView showing it stays blank.
 */
package jp.evdavio.jokei3trial.debug;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class PlaceholderDrawable extends Drawable {

	public final void draw(Canvas canvas) {
	}

	public final int getOpacity() {
		return PixelFormat.TRANSPARENT;
	}

	public final void setAlpha(int alpha) {
	}

	public final void setColorFilter(ColorFilter cf) {
	}
}
