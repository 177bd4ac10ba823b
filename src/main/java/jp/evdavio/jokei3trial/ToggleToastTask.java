package jp.evdavio.jokei3trial;

import android.widget.Toast;

import jp.evdavio.jokei3trial.common.PrefValue;
import jp.evdavio.jokei3trial.view.MenuHelper;

final class ToggleToastTask
  implements Runnable
{
  final ScreenController parent;
  private final PrefValue setting;
  private final MenuHelper view;
  private final String label;
  private final AI6Activity activity;

  ToggleToastTask(ScreenController paramScreenController, PrefValue paramPrefValue, MenuHelper paramMenuHelper, String paramString, AI6Activity paramAI6Activity)
  {
    this.parent = paramScreenController;
    this.setting = paramPrefValue;
    this.view = paramMenuHelper;
    this.label = paramString;
    this.activity = paramAI6Activity;
  }

  /**
   * Flips the setting and shows its new state in a toast.
   */
  public final void run()
  {
    int i = this.setting.getValue();
    PrefValue localPrefValue = this.setting;
    int j;
    // Any nonzero value counts as on and becomes 0; only 0 becomes 1.
    if (i != 0)
      j = 0;
    else
      j = 1;
    localPrefValue.setValue(j);
    MenuHelper localMenuHelper = this.view;
    StringBuilder localStringBuilder = new StringBuilder(String.valueOf(this.label));
    String str;
    // The suffix describes the new state, so an old nonzero value reads " Off".
    if (i != 0)
      str = " Off";
    else
      str = " On";
    String str2 = localStringBuilder.append(str).toString();
    // Reuse the toast while it is still on screen, otherwise create a new one
    if ((this.parent.toast != null) && (this.parent.toast.getView().isShown()))
    {
      this.parent.toast.setText(str2);
      this.parent.toast.show();
    }
    else
    {
      ScreenController localScreenController = this.parent;
      AI6Activity localAI6Activity = this.activity;
      // Duration 0 is Toast.LENGTH_SHORT.
      localScreenController.toast = Toast.makeText(localAI6Activity.getApplicationContext(), str2, 0);
      this.parent.toast.show();
    }
  }
}
