/*
 * Draws a region of a backing layer into a target layer at the sprite's bounds, and can run a
 * rule-mask transition on it. The backing layer is either created and owned here by initialize or
 * borrowed through start, and remove releases only an owned one. loadMask snapshots the alpha and
 * clears the mask; while flag 0x100 is set, onTweenStart, onStep and onFinish drive the transition
 * and onSwapState flips its direction.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Point;
import android.graphics.Rect;

public final class ImageLayer extends Sprite {
	private Point offset;

	private Layer layer;
	private boolean ownsLayer;

	private short level;

	private boolean appearing;
	private int ruleType;

	private byte[] savedAlpha;
	private byte[] ruleMask;

	private short levelStep;
	private short spread;

	@Override
	public final void draw(Layer layer, Rect clip, boolean overlay) {
		int opacity = getOpacity();
		if (opacity != 0) {
			final Rect bounds = getBounds();
			final Rect p = new Rect();
			if (p.setIntersect(bounds, clip)) {
				int x = p.left;
				int y = p.top;
				int w = p.width();
				int h = p.height();
				// The source point moves with the clipped corner: bounds.left 100, a clip starting
				// at 120 and offset.x 10 give srcX 30.
				int srcX = offset.x + (p.left - bounds.left);
				int srcY = offset.y + (p.top - bounds.top);
				if (overlay) {
					layer.layerBlendFrom(x, y, w, h, this.layer, srcX, srcY, opacity);
				} else {
					layer.maskFromOptional(x, y, w, h, this.layer, srcX, srcY, opacity);
				}
			}
		}
	}

	@Override
	public final boolean initialize(int x, int y, int width, int height, int z) {
		// Any previous layer is released first, so an owned one is not leaked when the sprite is
		// reused.
		remove();
		ownsLayer = true;
		layer = LayerManager.getInstance().createLayer(width, height);
		offset = new Point();
		return super.initialize(x, y, width, height, z);
	}
	public final boolean start(int x, int y, int width, int height, int z, Layer layer,
			int yOfs) {
		remove();
		ownsLayer = false;
		this.layer = layer;
		// A borrowed layer is read from row yOfs, and ownsLayer false keeps remove from releasing
		// it.
		offset = new Point(0, yOfs);
		return super.initialize(x, y, width, height, z);
	}

	public final void setOffset(int x, int y) {
		offset.set(x, y);
	}


	/**
	 * Alpha bytes are copied into savedAlpha before the mask is cleared, so onFinish can restore them. If
	 * loadBinary returns null, only flag 0x100 is undone.
	 */
	public final void loadMask(int type) {
		flags.setFlag(0x100);
		appearing = true;
		ruleType = type;
		Layer l = layer;
		this.savedAlpha = l.copyAlphaBytes();
		this.ruleMask = LayerManager.loadBinary(type);
		if (ruleMask == null) {
			flags.clearFlag(0x100);
		} else {
			l.maskSetRect(0, 0, l.getWidth(), l.getHeight(), 0);
			setOpacity(255);
			setVisible(true);
		}
	}

	@Override
	public final void remove() {
		super.remove();
		if (ownsLayer) {
			if (layer != null) {
				layer.release();
			}
			ownsLayer = false;
		}
		this.layer = null;
	}

	@Override
	protected final void onSwapState() {
		if (flags.hasFlag(0x100)) {
			appearing = !appearing;
		}
	}

	@Override
	protected final void onTweenStart() {
		int duration = this.duration;
		if (flags.hasFlag(0x100)) {
			// The step is 512/duration, truncated. Duration 16 gives levelStep 32, spread 288 and
			// start 32. Duration 0 or above 512 gives 0, so level never moves.
			levelStep = ((duration != 0) ? ((short) (512 / duration)) : 0);
			spread = (short) (levelStep + 256);
			level = levelStep;
		}
	}

	@Override
	protected final void onStep() {
		if (flags.hasFlag(0x100)) {
			Layer l = layer;
			Rect p = getBounds();
			l.applyBinaryTrans(p.left, p.top, p.width(), p.height(), savedAlpha, ruleMask, level,
					spread, levelStep, appearing);
			// level climbs by levelStep on each step, so with levelStep 32 it goes 32, 64, 96 and
			// so on.
			level += levelStep;
		}
	}

	@Override
	protected final void onFinish() {
		if (flags.hasFlag(0x100)) {
			// Restores the snapshot; whether the sprite stays visible follows appearing.
			layer.setAlphaBytes(savedAlpha);
			setVisible(appearing);
		}
	}

	public final Layer getLayer() {
		return layer;
	}

	public final Point getOffset() {
		return offset;
	}
}
