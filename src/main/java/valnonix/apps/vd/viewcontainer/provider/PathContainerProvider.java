/*
 * Supplies a FileViewContainer as the delegate and keeps the directory it should show. setPath
 * stores the path and, when the delegate already exists, moves the delegate's root there and
 * navigates to it.
 */
package valnonix.apps.vd.viewcontainer.provider;

import valnonix.apps.libcommon.lifecycle.DelegatingLifecycleComponent;
import valnonix.apps.libcommon.lifecycle.Lifecycle;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.viewcontainer.FileViewContainer;

public final class PathContainerProvider extends DelegatingLifecycleComponent {

    private ToolbarController toolbar;
    private String path;

    public PathContainerProvider(ToolbarController toolbar) {
        this.toolbar = toolbar;
        path = null;
    }

    public final void setPath(String path) {
        this.path = path;

        if (hasDelegate()) {
            FileViewContainer delegate = (FileViewContainer) this.delegate;
            delegate.rootPath = path;
            delegate.navigateTo(path);
        }
    }

    @Override
    public final Lifecycle createDelegate() {
        // When no path was set before creation, the container starts at the download directory
        // root, and that value is then kept in path.
        if (path == null) {
            path = AppSettings.getDownloadDirectoryRoot();
        }

        return new FileViewContainer(toolbar, path);
    }

}
