package jp.evdavio.jokei3trial;

import android.app.ProgressDialog;

final class DismissProgressTask
  implements Runnable
{
  final AI6Activity activity;

  DismissProgressTask(AI6Activity paramAI6Activity)
  {
    this.activity = paramAI6Activity;
  }

  /**
   * Only dismisses the dialog; the field is cleared by DialogClearListener.
   */
  public final void run()
  {
    synchronized (activity)
    {
      ProgressDialog localProgressDialog = this.activity.progressDialog;
      if (localProgressDialog != null)
        this.activity.progressDialog.dismiss();
      return;
    }
  }
}
