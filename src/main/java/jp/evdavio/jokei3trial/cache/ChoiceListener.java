/*
 * Writes the index of the tapped single-choice row into slot 0 of an array it shares with the
 * caller, which reads it after the dialog.
 */
package jp.evdavio.jokei3trial.cache;

import android.content.DialogInterface;

/**
 * Choose Listener Class
 */
final class ChoiceListener implements DialogInterface.OnClickListener {
	
	final InstallManager owner;
	
	private final int[] type;

	ChoiceListener(InstallManager owner, int[] type) {
		this.owner = owner;
		this.type = type;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.type[0] = which;
	}
}
