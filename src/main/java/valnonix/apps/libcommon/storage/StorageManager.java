package valnonix.apps.libcommon.storage;

import android.content.Context;
import android.os.Build;

import java.util.List;

import valnonix.apps.libcommon.storage.volume.VolumeDetector;
import valnonix.apps.libcommon.storage.volume.VolumeSource;
import valnonix.apps.libcommon.storage.volume.impl.KitKatVolumeStrategy;
import valnonix.apps.libcommon.storage.volume.impl.LegacyVolumeStrategy;
import valnonix.apps.libcommon.storage.volume.impl.LollipopVolumeStrategy;
import valnonix.apps.libcommon.storage.volume.impl.MarshmallowVolumeStrategy;

/**
 * Facade that picks one volume strategy by platform level at construction and forwards every query
 * to it; the choice is never revisited.
 */
public final class StorageManager {
	public VolumeSource strategy;
	
	public StorageManager(Context context) {
		final VolumeDetector detector = new VolumeDetector(context);

		// Checks run newest level first so each device gets the most specific strategy; reordering
		// would let an older branch capture newer devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			strategy = new MarshmallowVolumeStrategy(context, detector);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			strategy = new LollipopVolumeStrategy(detector);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			strategy = new KitKatVolumeStrategy(detector);
		} else {
			strategy = new LegacyVolumeStrategy(detector);
		}
	}

	/**
	 * Reports only what a prior scan found; it does not trigger a scan itself, so it stays false
	 * until a refreshing call has run.
	 */
	public final boolean 	hasVolumes() {
		return strategy.hasVolumes();
	}

	/**
	 * @return primary external storage root path, may not be writable at this moment
	 */
	public final String 	getPrimaryPath() {
		return strategy.getPrimaryPath();
	}
	/**
	 * @return list of current volumes, primary and secondary
	 */
	public final List<String> getWritablePaths() {
		return strategy.getWritablePaths();
	}

	/**
	 * @return list of all known volumes (primary + secondary), some of them may not exist or be not writable at this moment
	 */
	public final List<String> getAllPaths() {
		return strategy.getAllPaths();
	}
	/**
	 * Gets the root among the current volumes for the specified path.
	 * @param path real path, e.g. /storage/4C18-1515/Media/fileName.avi
	 * @return matching root of path, e.g. /storage/4C18-1515, or the path separator if no volume matches
	 */
	public final String 	getWritableRootFor(String path) {
		// Longest matching mounted root wins, so a nested root beats its parent.
		return strategy.getWritableRootFor(path);
	}

	/**
	 * @return true if there are multiple volumes available
	 */
	public final boolean 	hasMultipleVolumes() {
		return strategy.hasMultipleVolumes();
	}
	/**
	 * @param path real path
	 * @return true if path is under one of the app's external files or media directories
	 */
	public final boolean 	isExternalPath(String path) {
		return strategy.isExternalPath(path);
	}
	/**
	 * @param path real path
	 * @return true if path is not under the app's external files or media directories
	 */
	public final boolean 	isInternalPath(String path) {
		// Plain negation of isExternalPath, so any path outside the app directories, including
		// unrelated ones, counts as internal.
		return strategy.isInternalPath(path);
	}
	/**
	 * @param path real path, like /storage/8A12-4510/Media/fileName.avi
	 * @return true if path is located on secondary (non emulated) storage
	 */
	public final boolean 	isSecondaryPath(String path) {
		return strategy.isSecondaryPath(path);
	}
	/**
	 * @return true unless external storage is unmounted or shared
	 */
	public final boolean 	isExternalStorageMounted() {
		return strategy.isExternalStorageMounted();
	}
}
