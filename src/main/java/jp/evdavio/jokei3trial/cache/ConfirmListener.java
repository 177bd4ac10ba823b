package jp.evdavio.jokei3trial.cache;

import android.content.DialogInterface;

/**
 * Confirm Listener Class
 *  for the type of installing download
 */
final class ConfirmListener implements DialogInterface.OnClickListener {
	
	final InstallManager owner;
	
	private final boolean[] ok;

	ConfirmListener(InstallManager paramInstallManager, boolean[] paramArrayOfBoolean) {
		this.owner = paramInstallManager;
		this.ok = paramArrayOfBoolean;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// Set only by the positive button. The negative button has no listener, so ok stays false.
		this.ok[0] = true;
	}
}
