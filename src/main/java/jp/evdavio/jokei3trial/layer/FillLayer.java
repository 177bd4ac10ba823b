/*
 * Fills the part of the sprite's bounds inside the clip with one colour, its alpha scaled by the
 * sprite's opacity, either painting onto the target layer or filtering it.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Rect;

public final class FillLayer extends Sprite {
	private int color;

	@Override
	public final void draw(Layer target, Rect clip, boolean overlay) {
		int col = color;
		// Example: colour alpha 128 at opacity 255 stays 128, and at opacity 0 it becomes 0, so
		// nothing is drawn.
		int alpha = (col >> 24 & 255) * getOpacity() / 255;
		if (alpha > 0) {
			col = (col & 0xFFFFFF) | (alpha << 24);
			final Rect p = new Rect();
			if (p.setIntersect(getBounds(), clip)) {
				if (overlay) {
					target.layerPaintRect(p.left, p.top, p.width(), p.height(), col);
				} else {
					target.filterRect(p.left, p.top, p.width(), p.height(), col);
				}
			}
		}
	}

	@Override
	public final boolean initialize(int x, int y, int width, int height, int z) {
		return super.initialize(x, y, width, height, z);
	}


	public final void setColor(int color) {
		this.color = color;
	}
}
