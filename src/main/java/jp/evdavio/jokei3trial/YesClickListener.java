/*
 * Records a yes answer in the caller's one-element array, which showMessage reads after showDialog
 * returns.
 */
package jp.evdavio.jokei3trial;

import android.content.DialogInterface;

final class YesClickListener implements
        android.content.DialogInterface.OnClickListener {
    private final boolean[] flags;

    YesClickListener(boolean[] flags) {
        this.flags = flags;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.flags[0] = true;
    }
}
