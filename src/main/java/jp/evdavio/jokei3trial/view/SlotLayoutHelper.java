/*
 * Pads a screen's root view so its content sits inside the game's viewport. setupLayout is the
 * same call under another name.
 */
package jp.evdavio.jokei3trial.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import jp.evdavio.jokei3trial.GameEngine;

/**
 * Fits a sub-screen's content to the game's viewport rectangle (AI6Activity.getViewRect). The
 * viewport is centred on the screen, so the root view is padded by its left and top offset on
 * each side. A viewport not yet fitted is empty and leaves no padding.
 */
final class SlotLayoutHelper {

	static void applyLayout(Activity activity, View view) {
		final Rect rect = GameEngine.getInstance().getActivity().getViewRect();
		// Example: an 800x480 viewport at (80, 60) on a 960x600 screen pads 80 on the left and
		// right and 60 on the top and bottom, leaving exactly 800x480 inside.
		view.setPadding(rect.left, rect.top, rect.left, rect.top);
	}

	/**
	 * The same fitting as applyLayout, for the save/load screen.
	 */
	static void setupLayout(Activity activity, View view) {
		applyLayout(activity, view);
	}
}
