/*
 * Builds and shows a dialog on the thread it runs on and attaches the dismiss listener. When the
 * dialog cannot be shown, it releases the waiting thread directly.
 */
package jp.evdavio.jokei3trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;

import java.util.concurrent.CountDownLatch;

final class ShowDialogRunnable implements Runnable {
    private final Activity activity;
    private final AlertDialog.Builder builder;
    private final DialogInterface.OnDismissListener listener;
    private final CountDownLatch latch;
    private final Runnable fallback;

    ShowDialogRunnable(Activity activity,
            AlertDialog.Builder builder,
            DialogInterface.OnDismissListener listener,
            CountDownLatch latch, Runnable fallback) {
        this.activity = activity;
        this.builder = builder;
        this.listener = listener;
        this.latch = latch;
        this.fallback = fallback;
    }

    @Override
    public final void run() {
        Dialog dialog;
        try {
            // Checked again because the activity may start finishing after showDialog posted this
            // runnable; then only the latch is counted down, so the waiter wakes with a false
            // result.
            if (!this.activity.isFinishing()) {
                dialog = this.builder.create();
                // Touches outside the dialog do not close it, and while it is up the volume keys
                // adjust music volume.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                dialog.setOnDismissListener(this.listener);
                dialog.show();
            } else
                this.latch.countDown();
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
            // Any failure, Errors included, runs the fallback, so a waiting thread is not left
            // blocked.
            this.fallback.run();
        }
    }
}
