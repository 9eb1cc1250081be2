/*
 * Wraps a ForegroundListener so it can sit in the lifecycle listener list: foreground and
 * background events are forwarded to it, while per-activity start and stop calls stay as the
 * inherited no-ops.
 */
package valnonix.apps.libcommon.app.lifecycle;

import valnonix.apps.libcommon.app.callbacks.ForegroundListener;

/**
 * Adapts a {@link valnonix.apps.libcommon.app.callbacks.ForegroundListener} so it can be
 * registered as an activity lifecycle listener.
 */
public final class ActivityCallbackAdapter extends NoOpActivityCallbacks {
    private ForegroundListener callback;

    public ActivityCallbackAdapter(ForegroundListener foregroundCallback) {
        this.callback = foregroundCallback;
    }

    /**
     * Compares by reference, which is how the registry detects an already wrapped listener.
     */
    public final boolean wraps(ForegroundListener callback) {
        return this.callback == callback;
    }

    @Override
    public final void onForeground() {
        callback.onForeground();
    }

    @Override
    public final void onBackground() {
        callback.onBackground();
    }
}
