package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

/**
 * Callbacks for when a tab resumes and when its download entries change.
 */
public interface TabListener {
    void onTabResumed();
    void onDownloadEntriesChanged();
}
