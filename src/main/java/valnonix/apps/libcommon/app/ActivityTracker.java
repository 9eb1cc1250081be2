/*
 * Counts started activities and passes each start and stop on to the registered listeners. It adds
 * a foreground event when the count goes from 0 to 1 and a background event when it returns to 0.
 * ForegroundListeners come in through register, which wraps each one in an ActivityCallbackAdapter
 * and skips any listener that is already wrapped, compared by identity. For example, when activity
 * A is running and B starts before A stops, the count goes 1, 2, 1, so neither foreground nor
 * background fires during the switch.
 */
package valnonix.apps.libcommon.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.app.callbacks.ActivityLifecycleListener;
import valnonix.apps.libcommon.app.callbacks.ForegroundListener;
import valnonix.apps.libcommon.app.lifecycle.ActivityCallbackAdapter;
import valnonix.apps.libcommon.app.lifecycle.EmptyActivityLifecycleCallbacks;

/**
 * Keeps the registered activity lifecycle listeners and notifies them when activities start
 * and stop, and when the app moves to the foreground or background.
 */
public final class ActivityTracker {
    /**
     * This single registry is shared by all callers; register uses it directly, so it has to be
     * assigned before the first registration.
     */
    public static ActivityCallbackRegistry registry;

    /**
     * Registers a foreground listener unless it is already registered.
     */
    public static void register(ForegroundListener foregroundListener) {
        ActivityCallbackRegistry registry = ActivityTracker.registry;
        // findCallback matches by reference, so registering the same listener twice adds one
        // adapter, while two distinct listeners each get their own.
        if (registry.findCallback(foregroundListener) == null) {
            registry.callbacks.add(new ActivityCallbackAdapter(foregroundListener));
        }
    }

    public final static class ActivityCallbackRegistry extends EmptyActivityLifecycleCallbacks {

        public List<ActivityLifecycleListener> callbacks = new ArrayList<>();
        /**
         * Number of activities started and not yet stopped; 0 means no activity is started.
         */
        private int startedCount = 0;

        public ActivityCallbackRegistry() {
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for (ActivityLifecycleListener callback : callbacks) {
            }
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            // Per-activity callbacks run before the count changes, so listeners see onStarted
            // before any onForeground for the same activity.
            for (ActivityLifecycleListener callback : callbacks) {
                callback.onStarted(activity);
            }
            startedCount++;
            // Only the 0 to 1 transition counts as entering the foreground; starting a second
            // activity (count 2) fires nothing more.
            if (startedCount == 1) {
                for (ActivityLifecycleListener callback : callbacks) {
                    callback.onForeground();
                }
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            for (ActivityLifecycleListener callback : callbacks) {
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            for (ActivityLifecycleListener callback : callbacks) {
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            for (ActivityLifecycleListener callback : callbacks) {
                callback.onStopped(activity);
            }
            startedCount--;
            // Reaching 0 means no started activity remains, so listeners get onBackground after
            // the onStopped of the last activity.
            if (startedCount == 0) {
                for (ActivityLifecycleListener callback : callbacks) {
                    callback.onBackground();
                }
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            for (ActivityLifecycleListener callback : callbacks) {
            }
        }

        /**
         * Returns the adapter wrapping exactly this listener instance, or null if there is none;
         * listeners that are not adapters are skipped.
         */
        public final ActivityLifecycleListener findCallback(ForegroundListener target) {
            for (ActivityLifecycleListener callback : callbacks) {
                if (callback instanceof ActivityCallbackAdapter) {
                    ActivityCallbackAdapter adapter = (ActivityCallbackAdapter) callback;
                    if (adapter.wraps(target)) {
                        return callback;
                    }
                }
            }
            return null;
        }
    }
}
