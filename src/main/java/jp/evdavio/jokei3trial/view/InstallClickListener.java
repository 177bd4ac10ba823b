/*
 * Forwards a click on its view to a stop request on the held activity's installTask.
 */
package jp.evdavio.jokei3trial.view;

import android.view.View;

final class InstallClickListener implements View.OnClickListener {

	final InstallActivity activity;

	InstallClickListener(final InstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.installTask.requestStop();
	}
}
