/*
 * Supplies a new DownloadViewContainer as the delegate of a DelegatingLifecycleComponent; it takes
 * no arguments and holds no state of its own.
 */
package valnonix.apps.vd.viewcontainer.provider;

import valnonix.apps.libcommon.lifecycle.DelegatingLifecycleComponent;
import valnonix.apps.libcommon.lifecycle.Lifecycle;
import valnonix.apps.vd.viewcontainer.DownloadViewContainer;

public final class DownloadContainerProvider extends DelegatingLifecycleComponent {

    @Override
    public final Lifecycle createDelegate() {
        return new DownloadViewContainer();
    }

}
