/*
 * Builds a DirectoryCoder for the download directory root, using the application's media store
 * helper and the default listener, then calls start on it.
 */
package valnonix.apps.vd.pinlock;

import android.content.Context;

import valnonix.apps.libcommon.pinlock.DirectoryCoder;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;

public final class PinLockInitializer {

	public static void encodeDownloadDirectory(Context context) {
		new DirectoryCoder(context, MyApplication.getInstance().getMediaStoreHelper(), AppSettings.getDownloadDirectoryRoot(), new DirectoryCoder.DefaultListener()).start();
	}

}
