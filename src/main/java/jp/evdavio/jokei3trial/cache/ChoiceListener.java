package jp.evdavio.jokei3trial.cache;

import android.content.DialogInterface;

/**
 * Choose Listener Class
 */
final class ChoiceListener implements DialogInterface.OnClickListener {
	
	final InstallManager owner;
	
	private final int[] type;

	ChoiceListener(InstallManager paramInstallManager, int[] paramArrayOfInt) {
		this.owner = paramInstallManager;
		this.type = paramArrayOfInt;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// Stores the index of the tapped item. The dialog preselects 0, which matches the array's
		// default.
		this.type[0] = paramInt;
	}
}
