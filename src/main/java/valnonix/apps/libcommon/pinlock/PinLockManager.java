package valnonix.apps.libcommon.pinlock;

import android.app.Application;

import valnonix.apps.libcommon.app.ActivityTracker;
import valnonix.apps.libcommon.pinlock.internal.PinLockImpl;

/** Provides all needed dependencies for pin lock use. */
public final class PinLockManager {
    /**
     * The active pin lock; null until initialize runs.
     */
    public static PinLock current;

    private static PinLockManager INSTANCE = null;

    public static PinLockManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PinLockManager();
        }
        return INSTANCE;
    }

    /**
     * Stops any running lock first, then reuses the single PinLockImpl, created once with the
     * first arguments given.
     */
    public static void initialize(Application appContext, Class pinLockActivityType, ActivityTracker activityTracker) {
        if (current != null) {
            current.stop();
        }
        if (PinLockImpl.instance == null) {
            PinLockImpl.instance = new PinLockImpl(appContext, pinLockActivityType, activityTracker);
        }
        current = PinLockImpl.instance;
        current.start();
    }

    public static boolean isInitialized() {
        return current != null;
    }
}
