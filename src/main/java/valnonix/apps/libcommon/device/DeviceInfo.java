/*
 * Answers two device questions from a context: whether the tablet boolean resource is set, and
 * whether total RAM is at most one gibibyte.
 */
package valnonix.apps.libcommon.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;

import valnonix.apps.libcommon.R;

public final class DeviceInfo {
    private ActivityManager activityManager;
    public Resources resources;

    public DeviceInfo(final Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        resources = context.getResources();
    }

    public final boolean isTablet() {
        return resources.getBoolean(R.bool.isTablet);
    }

    public final boolean isLowMemory() {
        final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memory);
        // 1024 * 1024 * 1024 is 1073741824 bytes, so a device reporting exactly 1 GiB counts as
        // low memory.
        return memory.totalMem <= 1024 * 1024 * 1024;
    }
}
