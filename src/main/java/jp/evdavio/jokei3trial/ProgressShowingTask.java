package jp.evdavio.jokei3trial;

import android.app.ProgressDialog;

/**
 * Returns a result through a one-element array that the caller reads after the task runs.
 */
final class ProgressShowingTask
  implements Runnable
{
  final AI6Activity activity;
  private final boolean[] showing;

  ProgressShowingTask(AI6Activity paramAI6Activity, boolean[] paramArrayOfBoolean)
  {
    this.activity = paramAI6Activity;
    this.showing = paramArrayOfBoolean;
  }

  public final void run()
  {
    ProgressDialog localProgressDialog1 = this.activity.progressDialog;
    // With no dialog, the array slot keeps whatever the caller put there.
    if (localProgressDialog1 != null)
    {
      boolean[] arrayOfBoolean = this.showing;
      ProgressDialog localProgressDialog2 = this.activity.progressDialog;
      arrayOfBoolean[0] = localProgressDialog2.isShowing();
    }
  }
}
