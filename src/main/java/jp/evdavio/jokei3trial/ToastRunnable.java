/*
 * Shows a short toast with the given text through the activity's application context. As a
 * Runnable, it can be posted to the UI thread.
 */
package jp.evdavio.jokei3trial;

import android.app.Activity;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    private final Activity activity;
    private final String message;

    ToastRunnable(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(this.activity.getApplicationContext(), this.message, Toast.LENGTH_SHORT)
                .show();
    }
}
