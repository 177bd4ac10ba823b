/*
 * Empty handler: clicking OK only closes the dialog through the button's default dismissal.
 */
package jp.evdavio.jokei3trial;

import android.content.DialogInterface;

final class OkClickListener implements
        android.content.DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
