/*
 * Records a dismissal in a shared boolean array, then runs a follow-up callback.
 */
package jp.evdavio.jokei3trial;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener {
    private final boolean[] flags;
    private final Runnable onDismissed;

    DismissListener(boolean[] flags, Runnable onDismissed) {
        this.flags = flags;
        this.onDismissed = onDismissed;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Written before the callback, so a thread woken by the callback's latch countdown already
        // sees true.
        this.flags[0] = true;
        this.onDismissed.run();
    }
}
