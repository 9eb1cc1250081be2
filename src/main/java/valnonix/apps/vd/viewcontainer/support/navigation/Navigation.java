package valnonix.apps.vd.viewcontainer.support.navigation;

/**
 * A path picker shown in the toolbar of the file view while it is active.
 */
public interface Navigation {

    /**
     * Called when the file view becomes active. deactivate undoes it.
     */
    void activate();

    void deactivate();

    void setPath(String path);

}
