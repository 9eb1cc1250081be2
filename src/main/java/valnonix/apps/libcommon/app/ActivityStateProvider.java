/*
 * Reports whether an activity is currently visible and in the foreground.
 */
package valnonix.apps.libcommon.app;

public interface ActivityStateProvider {
    public boolean isVisible();

    public boolean isInForeground();
}
