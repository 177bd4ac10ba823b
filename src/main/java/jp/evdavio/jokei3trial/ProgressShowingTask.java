/*
 * Runnable that writes into showing[0] whether the activity's progress dialog is showing, leaving
 * the slot untouched when there is no dialog.
 */
package jp.evdavio.jokei3trial;

final class ProgressShowingTask
  implements Runnable
{
  final AI6Activity activity;
  private final boolean[] showing;

  ProgressShowingTask(AI6Activity activity, boolean[] showing)
  {
    this.activity = activity;
    this.showing = showing;
  }

  public final void run()
  {
    if (this.activity.progressDialog != null)
    {
      this.showing[0] = this.activity.progressDialog.isShowing();
    }
  }
}
