/*
 * Turns two system broadcasts into activity state. Both paths first call
 * GestureHandler.updateState, then flip the F_UNPAUSED and F_PAUSED pair on the activity's shared
 * BitFlags, so afterwards exactly one of the two is set.
 */
package jp.evdavio.jokei3trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.evdavio.jokei3trial.common.BitFlags;

/**
 * Screen off pauses the activity and unlocking resumes it, with the same flag changes as
 * AI6Activity.onPause and onResume.
 */
final class ScreenReceiver extends BroadcastReceiver {
	private final AI6Activity activity;

	ScreenReceiver(AI6Activity activity) {
		this.activity = activity;
	}

	/**
	 * 画面OFF / ロック解除
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Any other action leaves the flags untouched.
		final String action = intent.getAction();
		final BitFlags flags = activity.getStateFlags();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			GestureHandler.getInstance().updateState();
			flags.clearFlag(AI6Activity.F_UNPAUSED);
			flags.setFlag(AI6Activity.F_PAUSED);
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			GestureHandler.getInstance().updateState();
			flags.setFlag(AI6Activity.F_UNPAUSED);
			flags.clearFlag(AI6Activity.F_PAUSED);
		}
	}
}
