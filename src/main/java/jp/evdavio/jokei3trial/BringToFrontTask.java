/*
 * Runnable that raises the current GameView to the front. It does nothing when no view exists and
 * ignores any exception that the call throws.
 */
package jp.evdavio.jokei3trial;

final class BringToFrontTask
  implements Runnable
{
  final AI6Activity activity;

  BringToFrontTask(AI6Activity activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    try
    {
      GameView view = GameView.getInstance();
      if (view != null)
        view.bringToFront();
      return;
    }
    catch (Exception ignored)
    {
    }
  }
}
