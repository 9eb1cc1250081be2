package valnonix.apps.vd.pinlock;

import valnonix.apps.libcommon.app.ActivityTracker;
import valnonix.apps.libcommon.pinlock.PinLockConfig;
import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.libcommon.pinlock.prefs.PinLockPrefs;
import valnonix.apps.vd.activity.ExternalDownloadActivity;
import valnonix.apps.vd.activity.PinEnterActivity;
import valnonix.apps.vd.application.MyApplication;

public final class PinLockController {

	/**
	 * Does nothing if the lock is disabled or already initialized, so repeated calls are harmless.
	 */
	public static void enforcePinLock() {
		if (PinLockPrefs.isLockDisabled()) {
			return;
		}
		if (PinLockManager.getInstance().isInitialized()) {
			return;
		}

		// Initialization must come first so the config set below belongs to the initialized
		// manager.
		openPinEnter();
		configurePinLock(PinLockManager.config);
	}

	public static void openPinEnter() {
		ActivityTracker activityTracker = MyApplication.getInstance().activityTracker;
		PinLockManager.initialize(MyApplication.getInstance(), PinEnterActivity.class, activityTracker);
	}

	public static boolean isPinLockEnabled() {
		return PinLockManager.getInstance().isInitialized() && PinLockManager.config.isHideFilesEnabled();
	}

	private static void configurePinLock(PinLockConfig config) {
		// Defaults go first so the timeout and target activity set after them are not overwritten.
		config.applyDefaults();
		config.applyTheme();
		config.setTimeout(PinLockPrefs.getTimeout());
		config.setTargetActivity(ExternalDownloadActivity.class);
	}

}
