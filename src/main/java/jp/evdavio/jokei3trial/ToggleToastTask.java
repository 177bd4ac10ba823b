/*
 * Runnable that flips an on/off setting and announces the new state in a toast such as "label On".
 * Any non-zero value counts as on and becomes 0; zero becomes 1. The toast is kept on the
 * ScreenController, so repeated toggles update the toast still on screen instead of stacking new
 * ones.
 */
package jp.evdavio.jokei3trial;

import android.widget.Toast;

import jp.evdavio.jokei3trial.common.PrefValue;
import jp.evdavio.jokei3trial.view.MenuHelper;

final class ToggleToastTask
  implements Runnable
{
  final ScreenController parent;
  private final PrefValue setting;
  private final MenuHelper menuHelper;
  private final String label;
  private final AI6Activity activity;

  ToggleToastTask(ScreenController parent, PrefValue setting, MenuHelper menuHelper, String label, AI6Activity activity)
  {
    this.parent = parent;
    this.setting = setting;
    this.menuHelper = menuHelper;
    this.label = label;
    this.activity = activity;
  }

  public final void run()
  {
    int oldValue = this.setting.getValue();
    int newValue;
    if (oldValue != 0)
      newValue = 0;
    else
      newValue = 1;
    this.setting.setValue(newValue);
    StringBuilder text = new StringBuilder(String.valueOf(this.label));
    String suffix;
    // The suffix names the new state, so a non-zero old value gives " Off".
    if (oldValue != 0)
      suffix = " Off";
    else
      suffix = " On";
    String message = text.append(suffix).toString();
    // Reuse the toast while it is still on screen, otherwise create a new one
    if ((this.parent.toast != null) && (this.parent.toast.getView().isShown()))
    {
      this.parent.toast.setText(message);
      this.parent.toast.show();
    }
    else
    {
      this.parent.toast = Toast.makeText(this.activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
      this.parent.toast.show();
    }
  }
}
