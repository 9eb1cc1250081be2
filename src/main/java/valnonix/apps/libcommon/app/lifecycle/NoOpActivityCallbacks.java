package valnonix.apps.libcommon.app.lifecycle;

import android.app.Activity;

import valnonix.apps.libcommon.app.callbacks.ActivityLifecycleListener;

/**
 * Empty implementation of {@link ActivityLifecycleListener} for classes that choose not to implement
 * some methods.
 */
public class NoOpActivityCallbacks implements ActivityLifecycleListener {
    @Override
    public void onForeground() {
    }

    /**
     * Final, so subclasses can override only onForeground and onBackground.
     */
    @Override
    public final void onStarted(Activity activity) {
    }

    @Override
    public final void onStopped(Activity activity) {
    }

    @Override
    public void onBackground() {
    }
}
