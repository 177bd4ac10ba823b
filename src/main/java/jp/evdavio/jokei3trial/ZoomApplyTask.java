/*
 * Runnable that asks the activity to fit its viewport to the Zoom setting, reading the value when
 * it runs rather than when it is built.
 */
package jp.evdavio.jokei3trial;

final class ZoomApplyTask
  implements Runnable
{
  final ScreenController parent;
  private final AI6Activity activity;

  ZoomApplyTask(ScreenController parent, AI6Activity activity)
  {
    this.parent = parent;
    this.activity = activity;
  }

  public final void run()
  {
    this.activity.fitViewport(GameSettings.zoom.getValue());
  }
}
