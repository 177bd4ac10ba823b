/*
 * Groups sprites for one transition and runs them together. run sets each sprite's tween speed,
 * then on each tick steps every animating sprite, sends the union of their old and new screen
 * areas to GameView and waits. However the loop ends, whether by finishing, by input or by an
 * exception, cleanup calls finish on every sprite and redraws the whole screen. reverse swaps each
 * sprite's state before a run.
 */
package jp.evdavio.jokei3trial.layer;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.GestureHandler;
import jp.evdavio.jokei3trial.AI6ScriptException;

public final class LayerStack {
	private final ArrayList sprites;

	public LayerStack () {
		this.sprites = new ArrayList();
	}

	// Steps all sprites until none is animating; returns true when the loop is cut short by input.
	private boolean runLoop(int mode) throws AI6ScriptException {
        boolean result = false;
        int delay = 15;
        boolean animating = true;
		final GameEngine2 e = GameEngine2.getInstance();
		final GestureHandler g = GestureHandler.getInstance();
		// Dirty areas are clipped to this rectangle before being dispatched.
		final Rect p = new Rect(0, 0, 800, 480);
		// With flag 0x4000 set, speed 0 is passed to every sprite instead of the effectSpeed
		// setting.
		int speed = (e.testFlag(0x4000) == false) ? GameSettings.effectSpeed.getValue() : 0;
		for (Iterator ii = sprites.iterator();ii.hasNext();) {
			Sprite sp = (Sprite) ii.next();
			sp.setTween(speed);
		}
		try {
			// Keeps looping while at least one sprite still reports isAnimating() after its step.
			while (animating && e.waitForInput()) {
				if (mode != 0) {
					if (mode == 3 && g.isKeyAccepted(0x101)) {
						return true;
					}
					if (e.testFlag(0x4000) == true || !(g.isKeyAccepted(0x102) || g.isKeyAccepted(0x103) || GameSettings.isOneMesActive())) {
						delay = 15;
					} else {
						if (mode == 1) {
							return true;
						}
						// Skip input shortens the tick: modes 2 and 3 wait 3 instead of 15, while
						// mode 1 has already returned.
						delay = (mode == 2) ? 3 : ((mode == 3) ? 3 : 15);
					}
				}
				e.resetTimer();
				final Rect r = new Rect();
				final Rect a = new Rect();
				animating = false;
				for (Iterator ii = sprites.iterator();ii.hasNext();) {
					Sprite sp = (Sprite) ii.next();
					if (sp.isAnimating()) {
						// The area both before and after the step is added, so the place a sprite
						// has left is redrawn too.
						if (sp.isVisible() && a.setIntersect(sp.getBounds(), p)) {
							r.union(a);
						}
						sp.step();
						if (sp.isVisible() && a.setIntersect(sp.getBounds(), p)) {
							r.union(a);
						}
						if (sp.isAnimating()) {
							animating = true;
						}
					}
				}
				GameView.dispatchRect(r);
				e.waitMillis(delay, true, false);
			}
		} finally {
			cleanup();
		}
        return result;
	}

	private void cleanup() {
		for (Iterator ii = sprites.iterator();ii.hasNext();) {
			Sprite sp = (Sprite) ii.next();
			sp.finish();
		}
		GameView.dispatchScreen();
	}

	public final int size() {
		return sprites.size();
	}

	public final void add (Sprite sprite) {
		sprites.add(sprite);
	}

	public final void reverse() {
		for (Iterator ii = sprites.iterator();ii.hasNext();) {
            Sprite sp = (Sprite) ii.next();
			sp.swapState();
		}
	}

	public final boolean run() throws AI6ScriptException {
		return runLoop((GameEngine2.getInstance().testFlag(0x4000) ? 0 : 1));
	}
}
