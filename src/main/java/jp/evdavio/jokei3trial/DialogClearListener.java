/*
 * Dismiss listener that clears the activity's progressDialog field under the activity's lock, but
 * only if the dismissed dialog is still the one stored there, so a newer dialog is not forgotten.
 */
package jp.evdavio.jokei3trial;

import android.content.DialogInterface;

final class DialogClearListener
  implements DialogInterface.OnDismissListener
{
  final ShowProgressTask owner;

  DialogClearListener(ShowProgressTask owner)
  {
    this.owner = owner;
  }

  public final void onDismiss(DialogInterface dialog)
  {
    synchronized (owner.activity)
    {
      if (this.owner.activity.progressDialog == dialog)
        this.owner.activity.progressDialog = null;
      return;
    }
  }
}
