/*
 * Used from Marshmallow on: scans volumes the same way as the Lollipop strategy but chooses the
 * primary path according to storage permission.
 */
package valnonix.apps.libcommon.storage.volume.impl;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.storage.volume.VolumeDetector;

public final class MarshmallowVolumeStrategy extends BaseVolumeStrategy {
    private StoragePermissionChecker permissionChecker;

    public MarshmallowVolumeStrategy(Context context, VolumeDetector volumeDetector) {
        super(volumeDetector);
        this.permissionChecker = new StoragePermissionChecker(context);
    }

	@Override
	public final String getPrimaryPath() {
		// first available app media directory, unstripped
		String mediaDir = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for (File file : volumeDetector.context.getExternalMediaDirs()) {
				if (file != null) {
					mediaDir = file.getAbsolutePath();
					break;
				}
			}
		}

		// Without storage permission and with a media directory found, the app's own media folder
		// is returned with its package subfolder still attached. When permission is held or no
		// media directory exists, the shared external storage root is returned.
		return !permissionChecker.hasStoragePermission() && mediaDir != null ? mediaDir : Environment.getExternalStorageDirectory().getPath();
	}

	@Override
	protected final void scanVolumes() {
		volumeDetector.addDefaultRoots(mountedRoots);
	}
}
