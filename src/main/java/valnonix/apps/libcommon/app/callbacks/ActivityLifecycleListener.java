package valnonix.apps.libcommon.app.callbacks;

import android.app.Activity;

/**
 * An extended version of {@link ForegroundListener} that is also told when each activity
 * starts and stops.
 */
public interface ActivityLifecycleListener extends ForegroundListener {
    /**
     * Called for every activity start, including ones that don't change the foreground state.
     */
    public void onStarted(Activity activity);

    public void onStopped(Activity activity);
}
