/*
 * Provides the storage-not-mounted message. A click on its cancel button records the dismissal in
 * AppSettings and resets the container. isStorageUnavailable reports true only while external
 * storage is unmounted and that dismissal has not been recorded.
 */
package valnonix.apps.vd.viewcontainer.internal;

import android.view.View;

import valnonix.apps.libcommon.storage.StorageManager;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;

public final class StorageMessages {

    public static void showStorageNotMounted(final MessageContainer container) {
        container.showWithCancel(R.string.storageNotMountedMsg,
                new View.OnClickListener() {

                    @Override
                    public final void onClick(View view) {
                        AppSettings.setCancelledStorageNotMountedMsg();
                        container.reset();
                    }
                });
    }

    public static boolean isStorageUnavailable() {
        // Once the message has been dismissed, the check short-circuits and no StorageManager is
        // created.
        return !AppSettings.isCancelledStorageNotMountedMsg()
                && !(new StorageManager(MyApplication.getInstance())
                        .isExternalStorageMounted());
    }

}
