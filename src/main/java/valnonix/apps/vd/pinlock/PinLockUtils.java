/*
 * A path counts as in the vault only while the PIN lock is enabled and the path is the download
 * root or lies under it. For such paths, resolveLockedValue encodes the value with
 * HiddenFileNames; for others it returns the value unchanged.
 */
package valnonix.apps.vd.pinlock;

import java.io.File;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.pinlock.HiddenFileNames;
import valnonix.apps.vd.common.AppSettings;

public final class PinLockUtils {

	public static String resolveLockedValue(String path, String value) {
		if (isFileInVault(path)) {
			return HiddenFileNames.encodeName(value);
		}
		return value;
	}

	public static boolean isFileInVault(String path) {
		return PinLockController.isPinLockEnabled() && FilePaths.isSameOrSubPath(new File(path), new File(AppSettings.getDownloadDirectoryRoot()));
	}

}
