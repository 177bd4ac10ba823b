package jp.evdavio.jokei3trial;

final class BringToFrontTask
  implements Runnable
{
  final AI6Activity activity;

  BringToFrontTask(AI6Activity paramAI6Activity)
  {
    this.activity = paramAI6Activity;
  }

  /**
   * Does nothing when there is no view, and any exception is swallowed.
   */
  public final void run()
  {
    try
    {
      GameView localGameView = GameView.getInstance();
      if (localGameView != null)
        localGameView.bringToFront();
      return;
    }
    catch (Exception localException)
    {
    }
  }
}
