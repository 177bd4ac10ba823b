package jp.evdavio.jokei3trial.cache;

import android.content.DialogInterface;

/**
 * Confirm Listener Class
 *  for the type of installing download
 */
final class ConfirmListener implements DialogInterface.OnClickListener {
	
	final InstallManager owner;
	
	private final boolean[] ok;

	ConfirmListener(InstallManager owner, boolean[] ok) {
		this.owner = owner;
		this.ok = ok;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Set only by the positive button. The negative button has no listener, so ok stays false.
		this.ok[0] = true;
	}
}
