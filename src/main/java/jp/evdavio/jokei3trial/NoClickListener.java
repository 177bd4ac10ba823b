/*
 * Empty handler: the button's default dismissal closes the dialog and leaves the answer false.
 */
package jp.evdavio.jokei3trial;

import android.content.DialogInterface;

final class NoClickListener implements
        android.content.DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
