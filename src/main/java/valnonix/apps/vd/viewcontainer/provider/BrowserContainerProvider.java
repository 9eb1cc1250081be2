/*
 * Supplies a UrlBrowserContainer, built from the toolbar controller and progress indicator, as the
 * delegate of a DelegatingLifecycleComponent, and forwards browser-wide requests to it. reload
 * pushes the current user agent into every tab of the delegate's TabManager and then reloads.
 * saveTabsIfEnabled asks that TabManager to save its tabs when the setting allows. Both methods
 * check hasDelegate first, so calls made before the delegate exists are ignored.
 */
package valnonix.apps.vd.viewcontainer.provider;

import valnonix.apps.libcommon.lifecycle.DelegatingLifecycleComponent;
import valnonix.apps.libcommon.lifecycle.Lifecycle;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.progress.ProgressIndicator;
import valnonix.apps.vd.useragent.UserAgent;
import valnonix.apps.vd.viewcontainer.UrlBrowserContainer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.BrowserViewContainer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.Tab;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public final class BrowserContainerProvider extends DelegatingLifecycleComponent {

    private ToolbarController toolbarController;
    private ProgressIndicator progressIndicator;

    public BrowserContainerProvider(ToolbarController toolbarController,
            ProgressIndicator progressIndicator) {

        this.toolbarController = toolbarController;
        this.progressIndicator = progressIndicator;
    }

    public final void reload() {
        if (hasDelegate()) {
            // The delegate is held under the base type, so it is cast to UrlBrowserContainer to
            // reach its browser field.
            BrowserViewContainer delegate = (UrlBrowserContainer) this.delegate;
            TabManager tabManager = delegate.browser;
            String userAgent = UserAgent.getUserAgent();
            // Every tab, not just one, receives the current agent before the reload that follows.
            for (Tab tab : tabManager.tabs) {
                tab.setUserAgent(userAgent);
            }
            delegate.browser.reload();
        }
    }

    public final void saveTabsIfEnabled() {
        if (hasDelegate()) {
            TabManager tabManager = ((UrlBrowserContainer) this.delegate).browser;
            // Does nothing unless saving tabs is turned on in the settings, and nothing before the
            // delegate exists.
            if (AppSettings.isSaveTabs()) {
                tabManager.saveTabs();
            }
        }
    }

    @Override
    public final Lifecycle createDelegate() {
        return new UrlBrowserContainer(toolbarController, progressIndicator);
    }

}
