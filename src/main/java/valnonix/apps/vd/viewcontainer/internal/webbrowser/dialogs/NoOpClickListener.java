/*
 * Gives a dialog button a click listener that takes no action. Pressing the button then leaves
 * only the dialog's own handling, such as an AlertDialog button dismissing the dialog.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.content.DialogInterface;

import valnonix.apps.libcommon.dialog.Dialogs;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    final Dialogs.DialogCallbacks callbacks;

    public NoOpClickListener(Dialogs.DialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
