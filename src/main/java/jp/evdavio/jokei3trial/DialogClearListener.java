package jp.evdavio.jokei3trial;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class DialogClearListener
  implements DialogInterface.OnDismissListener
{
  final ShowProgressTask owner;

  DialogClearListener(ShowProgressTask paramShowProgressTask)
  {
    this.owner = paramShowProgressTask;
  }

  /**
   * Clears the field only if it still holds this dialog, so a newer dialog set later is not
   * dropped.
   */
  public final void onDismiss(DialogInterface paramDialogInterface)
  {
    synchronized (owner.activity)
    {
      ProgressDialog localProgressDialog1 = this.owner.activity.progressDialog;
      DialogInterface localDialogInterface = paramDialogInterface;
      if (localProgressDialog1 == localDialogInterface)
        this.owner.activity.progressDialog = null;
      return;
    }
  }
}
