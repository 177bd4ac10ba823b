/*
 * Runnable that keeps a ScreenController and a MenuHelper; its run method has an empty body and
 * performs no work.
 */
package jp.evdavio.jokei3trial;

import jp.evdavio.jokei3trial.view.MenuHelper;

final class ViewReleaseTask
  implements Runnable
{
  final ScreenController parent;
  private final MenuHelper menuHelper;

  ViewReleaseTask(ScreenController parent, MenuHelper menuHelper)
  {
    this.parent = parent;
    this.menuHelper = menuHelper;
  }

  public final void run()
  {
  }
}
