/*
 * Plays a sound sample while the view is pressed: press down starts the sample for its sound type,
 * and release or cancel stops it.
 */
package jp.evdavio.jokei3trial.view;

import android.view.MotionEvent;
import android.view.View;

public final class ConfigTouchListener implements View.OnTouchListener {
	private final int soundType;

	public ConfigTouchListener(int soundType) {
		this.soundType = soundType;
	}

	public final int getSoundType() {
		return soundType;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Other actions, such as moves, are ignored. Returning false leaves the event unconsumed,
		// so the view still handles it, for example a seek bar still drags.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ConfigMusic.playSample(this.soundType);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			ConfigMusic.stopSample(this.soundType);
			break;
		}
		return false;
	}
}
