package valnonix.apps.libcommon.pinlock;

import android.app.Application;

import valnonix.apps.libcommon.app.ActivityTracker;
import valnonix.apps.libcommon.pinlock.internal.AppLockManager;

/** Provides all needed dependencies for pin lock use. */
public final class PinLockManager {
    /**
     * The active pin lock; null until initialize runs.
     */
    public static AppLock current;

    private static PinLockManager INSTANCE = null;

    public static PinLockManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PinLockManager();
        }
        return INSTANCE;
    }

    /**
     * Stops any running lock first, then reuses the single AppLockManager, created once with the
     * first arguments given.
     */
    public static void initialize(Application appContext, Class pinLockActivityType, ActivityTracker activityTracker) {
        if (current != null) {
            current.disable();
        }
        if (AppLockManager.instance == null) {
            AppLockManager.instance = new AppLockManager(appContext, pinLockActivityType, activityTracker);
        }
        current = AppLockManager.instance;
        current.enable();
    }

    public static boolean isInitialized() {
        return current != null;
    }
}
