/*
 * Picks the ad interval for the screen size from boolean resources of the global application, then
 * wraps the source in an InterleavedSequence.
 */
package valnonix.apps.libcommon.adapter.interleave;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.device.DeviceInfo;

public final class InterleaveFactory {
    public static AdSequence create(
            int defaultAdInterval,
            int tabletAdInterval,
            int largeTabletAdInterval,
            IndexedSource source)
    {
        int adFactor = defaultAdInterval;
        DeviceInfo deviceInfo = new DeviceInfo(AppGlobals.application);
        // Checked first, so if both flags are true the tablet interval is used, not the
        // large-tablet one.
        if (deviceInfo.resources.getBoolean(R.bool.isScreen600dp)) {
            adFactor = tabletAdInterval;
        } else if (deviceInfo.resources.getBoolean(R.bool.isScreen720dp)) {
            adFactor = largeTabletAdInterval;
        }
        return new InterleavedSequence(adFactor, source);
    }
}
