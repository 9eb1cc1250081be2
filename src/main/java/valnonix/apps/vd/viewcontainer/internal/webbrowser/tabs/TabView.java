/*
 * Declares what a tab exposes: its strip view, find-bar control and layout callback.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.view.View;

public interface TabView {
    void showFindBar();
    void hideFindBar();
    boolean isFindBarShown();
    View getView();
    void onLayoutChanged();
}
