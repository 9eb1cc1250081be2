/*
 * Turns any dismissal of a dialog, whatever its cause, into a call to onCancel on the given
 * callbacks.
 */
package valnonix.apps.libcommon.adblock;

import android.content.DialogInterface;

import valnonix.apps.libcommon.dialog.Dialogs;

public final class CancelDismissListener implements DialogInterface.OnDismissListener
{
  final Dialogs.DialogCallbacks callbacks;

  public CancelDismissListener(Dialogs.DialogCallbacks callbacks)
  {
    this.callbacks=callbacks;
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    callbacks.onCancel();
  }
}
