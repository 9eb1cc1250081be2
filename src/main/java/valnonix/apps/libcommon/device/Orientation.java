/*
 * Reads the current orientation from the system-wide resources, not an app context, and compares
 * it with portrait.
 */
package valnonix.apps.libcommon.device;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class Orientation {
    public static int getOrientation() {
        return Resources.getSystem().getConfiguration().orientation;
    }

    public static boolean isPortrait() {
        return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
    }
}
