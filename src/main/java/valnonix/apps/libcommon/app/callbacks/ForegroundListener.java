package valnonix.apps.libcommon.app.callbacks;

/**
 * A pair of callbacks that indicate whether the application moved to the foreground or
 * to the background.
 */
public interface ForegroundListener {
    /**
     * Called when an activity is started while no other activity was started.
     */
    public void onForeground();

    /**
     * Called when the last started activity is stopped.
     */
    public void onBackground();
}
