package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

/**
 * Callbacks for when the tab list is shown or hidden.
 */
public interface TabListener {
    void onTabsShown();
    void onTabsHidden();
}
