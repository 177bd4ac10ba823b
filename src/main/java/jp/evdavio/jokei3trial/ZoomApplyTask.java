package jp.evdavio.jokei3trial;

final class ZoomApplyTask
  implements Runnable
{
  final ScreenController parent;
  private final AI6Activity activity;

  ZoomApplyTask(ScreenController paramScreenController, AI6Activity paramAI6Activity)
  {
    this.parent = paramScreenController;
    this.activity = paramAI6Activity;
  }

  /**
   * The zoom is read when the task runs, not when it is built, so a later change is still applied.
   */
  public final void run()
  {
    int i = GameSettings.zoom.getValue();
    AI6Activity localAI6Activity = this.activity;
    localAI6Activity.fitViewport(i);
  }
}
