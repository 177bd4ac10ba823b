/*
 * Runnable that launches targetClass for a result and passes extraArg as the int extra "Arg". The
 * result returns through the activity's standard onActivityResult callback with requestCode.
 */
package jp.evdavio.jokei3trial;

import android.content.Intent;

final class StartActivityTask
  implements Runnable
{
  final AI6Activity activity;
  private final Class targetClass;
  private final int extraArg;
  private final int requestCode;

  StartActivityTask(AI6Activity activity, Class targetClass, int extraArg, int requestCode)
  {
    this.activity = activity;
    this.targetClass = targetClass;
    this.extraArg = extraArg;
    this.requestCode = requestCode;
  }

  public final void run()
  {
    Intent intent = new Intent(this.activity.getApplicationContext(), this.targetClass);
    intent.putExtra("Arg", this.extraArg);
    activity.startActivityForResult(intent, this.requestCode);
  }
}
