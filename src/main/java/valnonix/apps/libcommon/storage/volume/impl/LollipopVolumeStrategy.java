/*
 * Used on Lollipop: fills the volume list through the detector's defaults, which are the known
 * roots plus the app's media directories, and reports the external storage directory as primary.
 */
package valnonix.apps.libcommon.storage.volume.impl;

import android.os.Environment;

import valnonix.apps.libcommon.storage.volume.VolumeDetector;

public final class LollipopVolumeStrategy extends BaseVolumeStrategy {
	public LollipopVolumeStrategy(VolumeDetector volumeDetector) {
		super(volumeDetector);
	}

	@Override
	public final String getPrimaryPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	@Override
	protected final void scanVolumes() {
		volumeDetector.addDefaultRoots(mountedRoots);
	}
}
