/*
 * For releases before KitKat, fills the volume list with the primary storage and the vold-managed
 * mounts from /proc/mounts. It then adds the single app external directory when the platform
 * returns one. Scanning is skipped if volumes are already listed.
 */
package valnonix.apps.libcommon.storage.volume.impl;

import android.os.Environment;

import valnonix.apps.libcommon.storage.volume.VolumeDetector;

public final class LegacyVolumeStrategy extends BaseVolumeStrategy {
    public LegacyVolumeStrategy(VolumeDetector volumeDetector) {
        super(volumeDetector);
    }

    @Override
    public final String getPrimaryPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    protected final void scanVolumes() {
        if (!mountedRoots.isEmpty()) {
            return;
        }

        mountedRoots.addAll(volumeDetector.getKnownRoots());

        final String appExternalDir = volumeDetector.getAppExternalDir();
        if (appExternalDir != null) {
            mountedRoots.add(appExternalDir);
        }
    }
}
