/*
 * Builds the album folder's absolute path by joining the primary storage path from StorageManager
 * with the album name from string resources.
 */
package valnonix.apps.vd.util;

import java.io.File;

import valnonix.apps.libcommon.storage.StorageManager;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public final class AlbumFolder {

	public static String getAlbumPath() {
		String storageRoot = new StorageManager(MyApplication.getInstance()).getPrimaryPath();
		File albumDir = new File(storageRoot, getAlbumName());
		return albumDir.getAbsolutePath();
	}

	public static String getAlbumName() {
		return MyApplication.getInstance().getString(R.string.applicationDefaultAlbumName);
	}

}
