/*
 * Sets up the app-wide PIN lock. enforcePinLock returns early when the config disables the lock or
 * the manager is already initialized. Otherwise it initializes PinLockManager with the PIN entry
 * activity and the application's activity tracker, then configures the lock.
 */
package valnonix.apps.vd.pinlock;

import valnonix.apps.libcommon.app.ActivityTracker;
import valnonix.apps.libcommon.pinlock.AppLock;
import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.libcommon.pinlock.config.PinLockConfig;
import valnonix.apps.vd.activity.ExternalDownloadActivity;
import valnonix.apps.vd.activity.PinEnterActivity;
import valnonix.apps.vd.application.MyApplication;

public final class PinLockController {

	public static void enforcePinLock() {
		if (PinLockConfig.isDisabled()) {
			return;
		}
		if (PinLockManager.getInstance().isInitialized()) {
			return;
		}

		initializePinLock();
		// Configuration follows initialization. A later enforcePinLock call returns at the
		// isInitialized check, so this setup runs once per initialized manager.
		configurePinLock(PinLockManager.current);
	}

	public static void initializePinLock() {
		ActivityTracker activityTracker = MyApplication.getInstance().activityTracker;
		PinLockManager.initialize(MyApplication.getInstance(), PinEnterActivity.class, activityTracker);
	}

	public static boolean isPinLockEnabled() {
		// Both conditions must hold. Short-circuit evaluation keeps current from being read unless
		// the manager reports that it is initialized.
		return PinLockManager.getInstance().isInitialized() && PinLockManager.current.isPasscodeSet();
	}

	private static void configurePinLock(AppLock config) {
		config.enableForgot();
		config.setLogoId();
		config.setTimeout(PinLockConfig.getTimeoutMillis());
		config.addUnlockedActivity(ExternalDownloadActivity.class);
	}

}
