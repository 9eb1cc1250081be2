/*
 * Keeps the open browser tabs in a list and shows the selected tab's WebView as the only child of
 * browserContainer. getCurrentTab works the current tab out from that child, so switchToTab is the
 * one place where the selection changes. Each tab's strip view sits in a portrait or landscape
 * scroll container, chosen by orientation, in the same order as the list. Showing the tab list
 * starts a one-second refresh loop, an action mode and a layout listener, and locks the drawers;
 * hideTabs undoes all four. Closing the last tab or removing all tabs opens a default tab, so the
 * list is refilled at once.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.device.Orientation;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.libcommon.device.ChangeDetector;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.model.RecordItem;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadEntry;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.script.ScriptListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditor;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.webview.WebViewFactory;

public class TabManager {
    private static final String logTag = TabManager.class.getSimpleName();

    public MasterActivity activity;
    public FrameLayout browserContainer;
    private FrameLayout emptyContainer;
    private View tabsContainerView;
    private ScrollView portraitScroll;
    private HorizontalScrollView landscapeScroll;
    public LinearLayout tabStrip;

    /**
     * Index i here matches child i of tabStrip, because addTab, addAllTabViews and the close
     * handler change both in step; the click handlers rely on this when they turn a view into an
     * index.
     */
    public List<BrowserTab> tabs;
    public UrlEditor urlEditor;
    private Handler handler;
    private Runnable refreshTask;
    public ThumbnailRenderer thumbnailer;
    /**
     * While true, default and incognito tabs open the start page from AppSettings; when false they
     * are created with a null URL.
     */
    private boolean useDefaultHome;
    public WebViewFactory webViewFactory;
    public ChangeDetector viewState;
    /**
     * Receives onTabAdded, onTabRemoved and onTabSelected through Handler posts, so it runs after
     * the calling method has finished changing the list.
     */
    TabChangeListener listener;
    public TabListener tabListener;
    public ToolbarController toolbar;

    public interface TabChangeListener {
        void onTabSelected();
        void onTabAdded();
        void onTabRemoved();
    }
    private ActionMode actionMode;

    /**
     * Builds the layout listener, refresh task and handler before updateTabsLayout runs, because
     * that call reads the scroll views and sets tabStrip. webViewFactory is never assigned here, so
     * tabs created later receive whatever value it holds at that time.
     */
    public TabManager(ToolbarController toolbar, MasterActivity activity, View root, UrlEditor urlEditor, ScriptListener policy, TabChangeListener listener, TabListener tabListener) {
        this.tabs = new ArrayList<>();
        this.layoutListener = new LayoutListener();
        this.refreshTask = new RefreshTask();
        this.handler = new Handler();

        this.toolbar = toolbar;
        this.activity = activity;
        this.browserContainer = root.findViewById(R.id.browserViewContainer);
        this.emptyContainer = root.findViewById(R.id.emptyViewContainer);
        this.urlEditor = urlEditor;
        this.thumbnailer = new ThumbnailRenderer(this.browserContainer, this.emptyContainer, policy);
        this.listener = listener;
        this.tabListener = tabListener;
        this.viewState = new ChangeDetector();
        this.useDefaultHome = true;
        this.tabsContainerView = root.findViewById(R.id.tabsScrollViewContainer);
        this.portraitScroll = this.tabsContainerView.findViewById(R.id.tabsPortraitScrollView);
        this.landscapeScroll = this.tabsContainerView.findViewById(R.id.tabsLandscapeScrollView);
        this.updateTabsLayout();
    }

    /**
     * Download entries are cleared before the new load. updateEmptyState then lets the browser
     * replace the empty view once the tab has a URL.
     */
    public final void loadUrl(String url) {
        BrowserTab tab = this.getCurrentTab();
        if (tab != null) {
            tab.clearDownloadEntries();
            tab.loadUrl(url);
            this.updateEmptyState();
        }
    }

    /**
     * Clears download entries as loadUrl does; reload leaves them in place.
     */
    public final void goForward() {
        BrowserTab tab = this.getCurrentTab();
        if (tab != null) {
            tab.clearDownloadEntries();
            tab.goForward();
        }
    }

    public final void reload() {
        BrowserTab tab = this.getCurrentTab();
        if (tab != null) {
            tab.reload();
        }
    }

    public final String getCurrentUrl() {
        return this.hasTabs() ? this.getCurrentTab().getUrl() : "";
    }

    public final void clearAllData() {

        for (Tab tab : this.tabs) {
            tab.clearData();
        }
    }

    public final void addRecommendedUrl(WebView webView, String url) {
        BrowserTab tab = this.findTab(webView);
        if (tab != null) {
            tab.addRecommendedUrl(url);
        }
    }

    /**
     * Gives a new empty list when no tab is current, so callers never get null.
     */
    public final List<DownloadEntry> getDownloadEntries() {
        List<DownloadEntry> history;
        BrowserTab tab = this.getCurrentTab();
        if (tab != null) {
            history = tab.getDownloadEntries();
        } else {
            history = new ArrayList<>();
        }
        return history;
    }

    public final boolean hasDownloadEntries() {
        BrowserTab tab = this.getCurrentTab();
        return tab != null && tab.hasDownloadEntries();
    }

    public final void setDownloadsSeen(boolean seen) {
        BrowserTab tab = this.getCurrentTab();
        if (tab != null) {
            tab.setDownloadsSeen(seen);
        }
    }

    public final boolean areDownloadsSeen() {
        BrowserTab tab = this.getCurrentTab();
        return tab != null && tab.areDownloadsSeen();
    }

    public final void showFindBar() {
        TabView tab = this.getCurrentTab();
        if (tab != null) {
            tab.showFindBar();
        }
    }

    public final void addDefaultTab() {
        this.openTab(this.useDefaultHome ? AppSettings.getBrowserStartPage() : null);
    }

    /**
     * The new tab is appended, so its index is size - 1; selecting it also hides the tab list.
     */
    public final void openTab(String url) {
        this.createTab(url, false);
        this.selectTab(tabs.size() - 1);
    }

    public final void addIncognitoTab() {
        openIncognitoTab(this.useDefaultHome ? AppSettings.getBrowserStartPage() : null);
    }

    public final void openIncognitoTab(String string) {
        this.createTab(string, true);
        this.selectTab(tabs.size() - 1);
    }

    public final boolean hasTabs() {
        return this.getTabCount() > 0;
    }

    public final int getTabCount() {
        return this.tabs.size();
    }

    /**
     * The current tab is whichever tab owns the view at child 0 of browserContainer. This is null
     * when the container is empty or when that view belongs to no tab in the list, for example
     * right after removeAllTabs has destroyed them all.
     */
    public final BrowserTab getCurrentTab() {
        if (this.browserContainer.getChildCount() > 0) {
            return this.findTab((WebView) this.browserContainer.getChildAt(0));
        }
        return null;
    }

    public final boolean isCurrentTabIncognito() {
        return this.hasTabs() && this.getCurrentTab().isIncognito();
    }

    public final boolean isTabsVisible() {
        return this.tabsContainerView.getVisibility() == View.VISIBLE;
    }

    public final void toggleTabs() {
        if (this.isTabsVisible()) {
            this.hideTabs();
            return;
        }
        this.showTabs();
    }

    /**
     * The guard stops a second call from posting the refresh task twice or starting another action
     * mode.
     */
    private void showTabs() {
        if (!this.isTabsVisible()) {
            this.tabsContainerView.setVisibility(View.VISIBLE);
            this.scrollToCurrentTab();
            this.startRefreshTimer();
            this.startActionMode();
            this.layoutListener.register();
            this.activity.lockDrawers();
        }
    }

    /**
     * Visibility is set to GONE before finishActionMode. Finishing the action mode calls
     * onDestroyActionMode, which calls hideTabs again, and that nested call now returns at once.
     */
    public final void hideTabs() {
        if (this.isTabsVisible()) {
            this.tabsContainerView.setVisibility(View.GONE);
            this.stopRefreshTimer();
            this.finishActionMode();
            this.layoutListener.unregister();
            this.activity.unlockDrawers();
        }
    }

    /**
     * With an invalid index, switchToTab does nothing but the tab list still hides; the tab click
     * handler relies on this when its index is -1.
     */
    public final void selectTab(int index) {
        this.switchToTab(index);
        this.hideTabs();
    }

    /**
     * Acts only while the empty container has children; otherwise the visibility of both
     * containers is left as it is.
     */
    private void updateEmptyState() {
        if (!this.isEmptyViewShown()) {
            return;
        }
        if (this.shouldShowBrowser()) {
            this.browserContainer.setVisibility(View.VISIBLE);
            this.emptyContainer.setVisibility(View.GONE);
            return;
        }
        this.browserContainer.setVisibility(View.GONE);
        this.emptyContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Selecting the tab that is already current does nothing. The old tab is paused before its
     * view is removed. The new tab's WebView becomes the only child, so getCurrentTab returns that
     * tab afterwards, and it is resumed only after it is attached.
     */
    private void switchToTab(int index) {
        Tab oldTab = this.getCurrentTab();
        if (this.isValidIndex(index) && this.tabs.get(index) != oldTab) {
            if (oldTab != null) {
                oldTab.pause();
            }
            this.browserContainer.removeAllViews();
            this.browserContainer.addView(this.tabs.get(index).getWebView());
            this.tabs.get(index).resume();
            this.updateEmptyState();
        }
    }

    /**
     * Appends the tab without selecting it. The tab is given the empty-view state as it stands at
     * creation time.
     */
    public final void createTab(String url, boolean incognito) {
        this.addTab(new BrowserTab(url, incognito, this.activity, this.toolbar, this.webViewFactory, this.urlEditor, this.thumbnailer, this.isEmptyViewShown(), this.tabListener, this.tabClickListener, this.closeClickListener));
    }

    /**
     * The tab goes into the list before its view goes into the strip, so indices stay matched;
     * onTabAdded is posted and runs later.
     */
    public final void addTab(BrowserTab tab) {
        this.tabs.add(tab);
        this.tabStrip.addView(tab.getView());
        this.notifyTabAdded();
    }

    private boolean isValidIndex(int index) {
        return index >= 0 && index < this.tabs.size();
    }

    /**
     * Linear search that returns the first tab whose current WebView is the given one, or null.
     */
    public final BrowserTab findTab(WebView webView) {
        for (int i = 0; i < this.tabs.size(); ++i) {
            if (this.tabs.get(i).isCurrentWebView(webView)) {
                return this.tabs.get(i);
            }
        }
        return null;
    }

    /**
     * Rewrites the whole store: it is cleared first, then every tab is added with its list index
     * as its position and a flag for whether it is the current one.
     */
    public final void saveTabs() {
        if (!AppSettings.isSaveTabs()) {
            return;
        }
        DaoFactory.getTabStore().clearTabs();
        Tab currentTab = this.getCurrentTab();
        for (int i = 0; i < this.tabs.size(); ++i) {
            Tab tab = this.tabs.get(i);
            final boolean activated = tab == currentTab;
            RecordItem item = new RecordItem(i, tab.getTitle(), tab.getUrl(), activated, tab.isIncognito());
            // Only inactive tabs with a fresh snapshot are stored with their thumbnail
            if (!tab.isSnapshotStale() && !activated) {
                DaoFactory.getTabStore().addTab(item, tab.getThumbnail(), Orientation.getOrientation());
            } else {
                DaoFactory.getTabStore().addTab(item);
            }
        }
    }

    /**
     * Judged by whether the empty container has children, not by whether it is visible.
     */
    public final boolean isEmptyViewShown() {
        return this.emptyContainer.getChildCount() > 0;
    }

    private boolean shouldShowBrowser() {
        return this.hasTabs() && this.getCurrentTab().hasUrl();
    }

    /**
     * A new Handler posts the callback, so it runs after the caller returns. In removeAllTabs,
     * onTabRemoved is posted before addDefaultTab posts onTabAdded, so both run in that order,
     * once the new tab already exists.
     */
    private void notifyTabAdded() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listener.onTabAdded();
            }
        });
    }

    private void notifyTabRemoved() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listener.onTabRemoved();
            }
        });
    }

    /**
     * Scrolling is posted, so view bounds are read after showTabs has returned. In landscape the
     * tab is centred: with left 300, right 500 and a scroll width of 400, x = (300 + 500 - 400) /
     * 2 = 200, which puts the tab's centre (400) in the middle of the view. In portrait the scroll
     * goes to the tab's bottom edge.
     */
    private void scrollToCurrentTab() {
        final TabView currentView = this.getCurrentTab();
        if (currentView == null) {
            return;
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View currentTabView = currentView.getView();
                if (Orientation.isPortrait()) {
                    portraitScroll.smoothScrollTo(0, currentTabView.getBottom());
                } else {
                    int x = (currentTabView.getLeft() + currentTabView.getRight() - landscapeScroll.getWidth()) / 2;
                    landscapeScroll.smoothScrollTo(x, 0);
                }
            }
        });
    }

    /**
     * At most one action mode is started; finishActionMode clears the field so the next showTabs
     * can start a new one.
     */
    private void startActionMode() {
        if (this.actionMode == null) {
            this.actionMode = this.activity.startSupportActionMode(this.actionModeCallback);
        }
    }

    private void finishActionMode() {
        if (this.actionMode != null) {
            this.actionMode.finish();
            this.actionMode = null;
        }
    }

    private LayoutListener layoutListener;

    /**
     * Calls onLayoutChanged on every tab only when the strip's size differs from the last size it
     * saw. The size starts at 0x0, so the first layout with a real size always triggers it. It is
     * registered only while the tab list is shown.
     */
    final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private int lastWidth = 0;
        private int lastHeight = 0;
        @Override
        public final void onGlobalLayout() {
            if (this.lastWidth != tabStrip.getWidth() ||
                    this.lastHeight != tabStrip.getHeight()) {
                this.lastWidth = tabStrip.getWidth();
                this.lastHeight = tabStrip.getHeight();
                for (TabView view : tabs) {
                    view.onLayoutChanged();
                }
            }
        }

        public final void register() {
            // ViewTreeObserver throws IllegalStateException when its methods are used after it is
            // no longer alive, so both register and unregister check first.
            if (tabStrip.getViewTreeObserver().isAlive()) {
                tabStrip.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }

        public final void unregister() {
            if (tabStrip.getViewTreeObserver().isAlive()) {
                tabStrip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    /**
     * The first refresh runs on the next handler pass; after that, RefreshTask reschedules itself.
     */
    private void startRefreshTimer() {
        this.handler.post(this.refreshTask);
    }

    private void stopRefreshTimer() {
        this.handler.removeCallbacks(this.refreshTask);
    }

    // Refreshes the current tab's view every second while the tab list is shown
    final class RefreshTask implements Runnable {
        @Override
        public final void run() {
            // Rescheduling comes first, so the loop goes on until stopRefreshTimer removes the
            // pending post.
            handler.postDelayed(refreshTask, 1000L);
            TabView tab = getCurrentTab();
            if (tab != null) {
                tab.onLayoutChanged();
            }
            Logger.trace(logTag);
        }
    }

    public final void updateTabsLayout() {
        if (Orientation.isPortrait()) {
            this.attachTabStrip(this.portraitScroll, R.id.tabsPortraitContainer, this.landscapeScroll);
            return;
        }
        this.attachTabStrip(this.landscapeScroll, R.id.tabsLandscapeContainer, this.portraitScroll);
    }

    /**
     * The old strip is emptied first because a view can have only one parent, and addView throws
     * if a tab view is still attached elsewhere. All tab views are then added again in list order.
     * tabStrip is null only on the first call, from the constructor.
     */
    private void attachTabStrip(View attachedHeader, int resId, View detachedHeader) {
        if (this.tabStrip != null) {
            this.tabStrip.removeAllViews();
        }
        this.tabStrip = attachedHeader.findViewById(resId);
        this.addAllTabViews();
        attachedHeader.setVisibility(View.VISIBLE);
        detachedHeader.setVisibility(View.GONE);
    }

    private void addAllTabViews() {
        for (TabView view : this.tabs) {
            tabStrip.addView(view.getView());
        }
    }

    /**
     * If no tab owns the clicked view, foundIndex stays -1. selectTab then only hides the list,
     * but onTabSelected is still posted.
     */
    public View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            int foundIndex = -1;
            for(int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).clickTargets.isTabView(view)) {
                    foundIndex = i;
                    break;
                }
            }
            selectTab(foundIndex);
            new Handler().post(new Runnable() {
                @Override
                public final void run() {
                    listener.onTabSelected();
                }
            });
        }
    };

    /**
     * A current tab that is closed hands over to its right neighbour, or to its left one if it is
     * last: with 3 tabs, closing index 2 switches to 1 and closing 0 switches to 1. The switch
     * happens before removal, so the index is still valid. A lone tab is only paused and then
     * replaced by addDefaultTab.
     */
    public View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            int foundIndex = -1;
            for (int i = 0; i < tabs.size(); ++i) {
                if (tabs.get(i).clickTargets.isCloseButton(view)) {
                    foundIndex = i;
                    break;
                }
            }
            if (isValidIndex(foundIndex)) {
                BrowserTab currentTab = getCurrentTab();
                Tab tab = tabs.get(foundIndex);
                if (tab == currentTab) {
                    if (tabs.size() > 1) {
                        switchToTab(foundIndex < tabs.size() - 1 ? foundIndex + 1 : foundIndex - 1);
                    } else {
                        tab.pause();
                    }
                }
                tab.destroy();
                // The view is removed through tabs.get before tabs.remove, because removing from
                // the list shifts the later indices.
                tabStrip.removeView(tabs.get(foundIndex).getView());
                tabs.remove(foundIndex);
                notifyTabRemoved();
            }
            // Runs even when no tab matched, so an empty list always gets a default tab.
            if (tabs.isEmpty()) {
                addDefaultTab();
            }
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.addIncognitoTab: {
                    addIncognitoTab();
                    return true;
                }
                case R.id.addTab: {
                    addDefaultTab();
                    return true;
                }
                // Only the current tab is paused, but every tab is destroyed. Its WebView stays in
                // browserContainer until addDefaultTab selects the new tab: getCurrentTab then
                // finds no owner and returns null, so switchToTab swaps the view without pausing
                // anything.
                case R.id.removeAllTabs: {
                    BrowserTab currentTab = getCurrentTab();
                    for (Tab tab : tabs) {
                        if (tab == currentTab) {
                            tab.pause();
                        }
                        tab.destroy();
                    }
                    tabStrip.removeAllViews();
                    tabs.clear();
                    notifyTabRemoved();
                    addDefaultTab();
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.browser_vc_tabs_actions, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            hideTabs();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };
}
