/*
 * Checks whether the app currently holds write-external-storage permission.
 */
package valnonix.apps.libcommon.device.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class StoragePermissionChecker {
    private Context context;

    public StoragePermissionChecker(final Context context) {
        // Keeps the application context so the checker does not hold on to an activity that was
        // passed in.
        this.context = context.getApplicationContext();
    }

    public final boolean hasStoragePermission() {
        return PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
