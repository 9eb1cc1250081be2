/*
 * Navigation whose activate, setPath and deactivate all do nothing, leaving the toolbar untouched.
 */
package valnonix.apps.vd.viewcontainer.support.navigation;

public final class NullNavigation implements Navigation {

    @Override
    public final void activate() {
    }

    @Override
    public final void setPath(String path) {
    }

    @Override
    public final void deactivate() {
    }

}
