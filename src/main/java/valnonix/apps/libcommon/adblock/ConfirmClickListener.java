/*
 * Turns a click on any dialog button into a call to onConfirm, ignoring which button was pressed.
 */
package valnonix.apps.libcommon.adblock;

import android.content.DialogInterface;

import valnonix.apps.libcommon.dialog.Dialogs;

public final class ConfirmClickListener implements DialogInterface.OnClickListener
{
  final Dialogs.DialogCallbacks callbacks;

  public ConfirmClickListener(Dialogs.DialogCallbacks callbacks)
  {
    this.callbacks=callbacks;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    callbacks.onConfirm();
  }
}
