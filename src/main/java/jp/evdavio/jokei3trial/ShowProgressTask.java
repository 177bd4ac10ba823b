/*
 * Runnable that creates and shows the activity's spinner progress dialog with the app name and the
 * given message, unless a dialog already exists. Creation takes the activity's lock, the same one
 * used by DismissProgressTask and DialogClearListener. Attaching DialogClearListener ensures the
 * field is cleared on dismiss.
 */
package jp.evdavio.jokei3trial;

import android.app.ProgressDialog;
import android.media.AudioManager;

final class ShowProgressTask
  implements Runnable
{
  final AI6Activity activity;
  private final String message;
  private final boolean cancelable;

  ShowProgressTask(AI6Activity activity, String message, boolean cancelable)
  {
    this.activity = activity;
    this.message = message;
    this.cancelable = cancelable;
  }

  public final void run()
  {
    // The unlocked check skips locking when a dialog exists; the locked recheck keeps two runs
    // from both creating one.
    if (this.activity.progressDialog == null)
    {
      ProgressDialog createdDialog = null;
      synchronized (this.activity)
      {
        if (this.activity.progressDialog == null)
        {
          this.activity.progressDialog = new ProgressDialog(this.activity);
          this.activity.progressDialog.setTitle(R.string.app_name);
          this.activity.progressDialog.setMessage(this.message);
          this.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          this.activity.progressDialog.setCancelable(this.cancelable);
          // Touches outside never cancel it; the back key cancels only when cancelable is set.
          this.activity.progressDialog.setCanceledOnTouchOutside(false);
          this.activity.progressDialog.setOnDismissListener(new DialogClearListener(this));
          // The volume keys change music volume while the dialog is up.
          this.activity.progressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
          createdDialog = this.activity.progressDialog;
        }
      }
      // Show outside the lock, only when this call created the dialog
      if (createdDialog != null)
        createdDialog.show();
    }
  }
}
