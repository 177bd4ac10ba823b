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
  ViewReleaseTask(ScreenController parent, MenuHelper view)
  {
    this.parent = parent;
    this.view = view;
  }

  public final void run()
  {
  }
}
