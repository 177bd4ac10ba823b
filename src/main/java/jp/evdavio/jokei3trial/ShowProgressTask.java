package jp.evdavio.jokei3trial;

import android.app.ProgressDialog;

/**
 * Creates and shows one progress dialog unless one is already open. The message and cancel flag of
 * an open dialog are not changed.
 */
final class ShowProgressTask
  implements Runnable
{
  final AI6Activity activity;
  private final String message;
  private final boolean cancelable;

  ShowProgressTask(AI6Activity paramAI6Activity, String paramString, boolean paramBoolean)
  {
    this.activity = paramAI6Activity;
    this.message = paramString;
    this.cancelable = paramBoolean;
  }

  public final void run()
  {
    // Fast check without the lock; it is repeated under the lock so two calls cannot both create a
    // dialog.
    ProgressDialog localProgressDialog1 = this.activity.progressDialog;
    if (localProgressDialog1 == null)
    {
      ProgressDialog localProgressDialog2 = null;
      // The activity is the lock shared with DialogClearListener and DismissProgressTask for the
      // progressDialog field.
      synchronized (this.activity)
      {
        if (this.activity.progressDialog == null)
        {
          AI6Activity localAI6Activity = this.activity;
          ProgressDialog localProgressDialog6 = new ProgressDialog(this.activity);
          localAI6Activity.progressDialog = localProgressDialog6;
          ProgressDialog localProgressDialog7 = this.activity.progressDialog;
          localProgressDialog7.setTitle(R.string.app_name);
          ProgressDialog localProgressDialog8 = this.activity.progressDialog;
          String str = this.message;
          localProgressDialog8.setMessage(str);
          ProgressDialog localProgressDialog9 = this.activity.progressDialog;
          // Style 0 is the spinner style.
          localProgressDialog9.setProgressStyle(0);
          ProgressDialog localProgressDialog10 = this.activity.progressDialog;
          boolean bool = this.cancelable;
          localProgressDialog10.setCancelable(bool);
          ProgressDialog localProgressDialog11 = this.activity.progressDialog;
          // The dialog is never dismissed by a touch outside it, even when it can be cancelled.
          localProgressDialog11.setCanceledOnTouchOutside(false);
          ProgressDialog localProgressDialog12 = this.activity.progressDialog;
          // The listener clears the field on dismiss, so the next call can create a new dialog.
          DialogClearListener localDialogClearListener = new DialogClearListener(this);
          localProgressDialog12.setOnDismissListener(localDialogClearListener);
          ProgressDialog localProgressDialog13 = this.activity.progressDialog;
          // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume while
          // the dialog is up.
          localProgressDialog13.setVolumeControlStream(3);
          localProgressDialog2 = this.activity.progressDialog;
        }
      }
      // Show outside the lock, only when this call created the dialog
      if (localProgressDialog2 != null)
        localProgressDialog2.show();
    }
  }
}
