/*
 * Requests write-external-storage permission through an activity or a support fragment, whichever
 * constructor was used, under request code 501. The static helpers let the matching result
 * callback recognise that code and read whether the permission was granted.
 */
package valnonix.apps.libcommon.device.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public final class PermissionRequester {
    private Activity activity;
    private Fragment fragment;
    public StoragePermissionChecker checker;

    public PermissionRequester(final Activity activity) {
        this.activity = activity;
        this.checker = new StoragePermissionChecker(activity);
    }

    public PermissionRequester(final Context context, final Fragment fragment) {
        this.fragment = fragment;
        this.checker = new StoragePermissionChecker(context);
    }

    public final void requestStoragePermission() {
        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The activity constructor sets activity and the fragment constructor leaves it null, so
        // this picks the host that will receive the permission result.
        if (null != this.activity) {
            ActivityCompat.requestPermissions(activity, permissions, 501);
        } else {
            fragment.requestPermissions(permissions, 501);
        }
    }

    public static boolean isGranted(final int[] grantResults) {
        // Only the first result is read, matching the single permission requested; an empty array,
        // as after a cancelled request, counts as denied.
        return (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isStorageRequest(final int requestCode) {
        return requestCode == 501;
    }
}
