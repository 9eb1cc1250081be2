/*
 * Reports every dismissal of the dialog it is attached to as a cancel by calling the callbacks'
 * onCancel, whatever caused the dismissal.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.content.DialogInterface;

import valnonix.apps.libcommon.dialog.Dialogs;

public final class CancelDismissListener implements DialogInterface.OnDismissListener {
    final Dialogs.DialogCallbacks callbacks;

    public CancelDismissListener(Dialogs.DialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        callbacks.onCancel();
    }
}
