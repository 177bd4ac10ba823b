package jp.evdavio.jokei3trial;

import jp.evdavio.jokei3trial.view.MenuHelper;

final class ViewReleaseTask
  implements Runnable
{
  final ScreenController parent;
  private final MenuHelper view;

  /**
   * Runnable that keeps the controller and menu helper it was built with.
   */
  ViewReleaseTask(ScreenController paramScreenController, MenuHelper paramMenuHelper)
  {
    this.parent = paramScreenController;
    this.view = paramMenuHelper;
  }

  public final void run()
  {
    MenuHelper localMenuHelper = this.view;
  }
}
