/*
 * Runnable that dismisses the activity's progress dialog if one is set, holding the same activity
 * lock as ShowProgressTask and DialogClearListener.
 */
package jp.evdavio.jokei3trial;

final class DismissProgressTask
  implements Runnable
{
  final AI6Activity activity;

  DismissProgressTask(AI6Activity activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    synchronized (activity)
    {
      if (this.activity.progressDialog != null)
        this.activity.progressDialog.dismiss();
      return;
    }
  }
}
