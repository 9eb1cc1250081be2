/*
 * Reports whether a package is installed by asking the package manager for its application info.
 */
package valnonix.apps.libcommon.device;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageChecker {
    private PackageManager packageManager;

    public PackageChecker(final Context context) {
        packageManager = context.getPackageManager();
    }

    public final boolean isPackageInstalled(final String packageId) {
        try {
            // Any exception, including name-not-found, is taken to mean not installed.
            packageManager.getApplicationInfo(packageId, 0);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }
}
