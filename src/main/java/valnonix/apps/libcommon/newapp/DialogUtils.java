/*
 * Holds a dialog click listener type that adds a confirm callback.
 */
package valnonix.apps.libcommon.newapp;

import android.content.DialogInterface;

public final class DialogUtils {
    public interface DialogClickListener extends DialogInterface.OnClickListener {
        void onConfirm();
    }
}
