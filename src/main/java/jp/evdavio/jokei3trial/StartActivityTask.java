package jp.evdavio.jokei3trial;

import android.content.Intent;

final class StartActivityTask
  implements Runnable
{
  final AI6Activity activity;
  private final Class targetClass;
  private final int extraArg;
  private final int requestCode;

  StartActivityTask(AI6Activity paramAI6Activity, Class paramClass, int paramInt1, int paramInt2)
  {
    this.activity = paramAI6Activity;
    this.targetClass = paramClass;
    this.extraArg = paramInt1;
    this.requestCode = paramInt2;
  }

  /**
   * The target receives extraArg under the key "Arg". The request code comes back with the result.
   */
  public final void run()
  {
    Intent localIntent = new Intent(this.activity.getApplicationContext(), this.targetClass);
    int i = this.extraArg;
    localIntent.putExtra("Arg", i);
    AI6Activity localAI6Activity = activity;
    int j = this.requestCode;
    localAI6Activity.startActivityForResult(localIntent, j);
  }
}
