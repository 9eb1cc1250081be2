/*
 * Lists volumes for KitKat: the known roots first, then the app's external files directories
 * trimmed to the package folder, added only while the list is empty. The primary path is the
 * shared external storage directory.
 */
package valnonix.apps.libcommon.storage.volume.impl;

import android.os.Environment;

import valnonix.apps.libcommon.storage.volume.VolumeDetector;

public final class KitKatVolumeStrategy extends BaseVolumeStrategy {
    public KitKatVolumeStrategy(VolumeDetector volumeDetector) {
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
        mountedRoots.addAll(volumeDetector.getAppExternalDirs());
    }
}
