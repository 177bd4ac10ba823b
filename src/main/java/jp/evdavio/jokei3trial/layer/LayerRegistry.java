/*
 * Keeps one shared, synchronized list of sprites and sorts it by ZOrderComparator only when add or
 * markDirty has flagged it. drawAll paints the visible sprites in that order. showByZOrder and
 * hideByZOrder toggle visibility for one z level and send the union of the changed bounds to
 * GameView, so only that area is redrawn.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import jp.evdavio.jokei3trial.GameView;

public final class LayerRegistry {
	private static final LayerRegistry INSTANCE = new LayerRegistry();

	/**
	 * Holds each sprite at most once; add skips duplicates but still marks the list dirty.
	 */
	private final ArrayList sprites;
	private boolean dirty;

	private LayerRegistry() {
		this.sprites = new ArrayList();
		this.dirty = false;
    }


	public static LayerRegistry getInstance() {
		return INSTANCE;
	}

	public static void clear() {
		INSTANCE.clearSprites();
	}

	public static void clearAll() {
		INSTANCE.clearSprites();
	}

	private synchronized void clearSprites() {
		sprites.clear();
		dirty = false;
	}

	public final void showByZOrder(int zOrder) {
		final Rect r = new Rect();
		synchronized(this) {
			for (Iterator ii = sprites.iterator();ii.hasNext();) {
				Sprite sp = (Sprite) ii.next();
				if (sp.isVisible() == false && sp.getZOrder() == zOrder) {
					r.union(sp.getBounds());
					sp.setVisible(true);
				}
			}
			if (r.isEmpty()) {
				return;
			}
		}
		// Dispatched outside the lock; when nothing changed, the empty-union check has already
		// returned.
		GameView.dispatchRect(r);
	}

	public final synchronized void add (Sprite sprite) {
		if (!sprites.contains(sprite)) {
			sprites.add(sprite);
		}
		dirty = true;
	}

	public final void hideByZOrder(int zOrder) {
		final Rect r = new Rect();
		synchronized(this) {
			for (Iterator ii = sprites.iterator();ii.hasNext();) {
				Sprite sp = (Sprite) ii.next();
				if (sp.isVisible() && sp.getZOrder() == zOrder) {
					r.union(sp.getBounds());
					sp.setVisible(false);
				}
			}
			if (r.isEmpty()) {
				return;
			}
		}
		GameView.dispatchRect(r);
	}

	public final synchronized void drawAll(Layer layer, Rect clip, boolean blend) {
		if (dirty) {
			// Sorting under the drawing lock places a sprite added since the last draw by its z
			// order before it is painted.
			Collections.sort(sprites, new ZOrderComparator());
			dirty = false;
		}
		for (Iterator ii = sprites.iterator();ii.hasNext();) {
			Sprite sp = (Sprite) ii.next();
			if (sp.isVisible()) {
				sp.draw(layer, clip, blend);
			}
		}
	}

	public final synchronized void remove(Sprite sprite) {
		sprites.remove(sprite);
	}

	public final void markDirty() {
		if (dirty == false) {
			synchronized (this) {
				dirty = true;
			}
		}
	}
}
