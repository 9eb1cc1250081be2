/*
 * Runs the browser screen: it ties a TabManager to the host activity's toolbar, bookmarks drawer,
 * download controls, fullscreen video and a history suggestion list, while subclasses supply the
 * URL field, an extra submit listener and the script listener. create opens the web icon database
 * and registers a receiver for ad-block whitelist changes, and createView builds the tabs and
 * their helpers, restoring saved tabs when that is enabled. start and stop then change the action
 * bar, the progress indicator and the drawer listeners in matching pairs and resume or pause the
 * current tab, and destroy tears the tabs down. Typing in a tab's URL field filters the history
 * list, which is shown and hidden through adapter callbacks, and the back key is consumed by the
 * first overlay that is open.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import valnonix.apps.libcommon.adapter.decoration.DividerDecoration;
import valnonix.apps.libcommon.adblock.AdBlockSettingsLauncher;
import valnonix.apps.libcommon.adblock.util.IntentExtras;
import valnonix.apps.libcommon.adblock.util.ReceiverRegistration;
import valnonix.apps.libcommon.lifecycle.BaseLifecycleComponent;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.popup.ActionPopup;
import valnonix.apps.libcommon.popup.MenuIconTinter;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.libcommon.screen.ScreenCapture;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.model.RecordItem;
import valnonix.apps.vd.progress.ProgressIndicator;
import valnonix.apps.vd.util.SearchUrls;
import valnonix.apps.vd.util.TutorialButton;
import valnonix.apps.vd.util.TutorialPrefs;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.view.BookmarkListView;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter.HistoryAdapter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadButtonController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadSheet;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.FullscreenVideoController;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.BookmarksDrawerController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.menu.MoreActionsMenu;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.script.ScriptListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.RestoredTab;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.Tab;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabView;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.EnterKeyListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditor;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.BookmarkToggle;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.icons.IconGenerator;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.webview.WebViewFactory;

/**
 * Provides the default browser functionality.
 */
public abstract class BrowserViewContainer extends BaseLifecycleComponent implements ActionPopup.ItemSelectListener  {

    /**
     * Used only as the message passed to Logger.info when the web icon database cannot be
     * obtained.
     */
    private static final String TAG = "a";

    /**
     * Public so that the helper controllers built in createView can share it. It is created in
     * createView, and start, stop, destroy, onBackPressed and the menu code all dereference it, so
     * they expect createView to have run first.
     */
    public TabManager browser;
    private View rootView;
    private ViewGroup historyContainer;
    /**
     * Created lazily in create, so a repeated create reuses the same context and receiver pair.
     * destroy unregisters it.
     */
    private ReceiverRegistration whiteListRegistration;
    private ProgressIndicator progressIndicator;
    private ToolbarController toolbarController;
    private ActionPopup moreActionsMenu;
    private BookmarksDrawerController bookmarksDrawer;
    private DownloadButtonController downloadButtonController;
    private DownloadSheet downloadSheet;
    private FullscreenVideoController fullscreenVideoController;
    /**
     * Built with the instance so that it already exists when create wraps it in a
     * ReceiverRegistration.
     */
    private BroadcastReceiver whiteListReceiver = new AdBlockWhiteListReceiver();
    /**
     * Saved in start before the action bar is changed and written back in stop, so stop expects a
     * matching earlier start.
     */
    private int originalDisplayOptions;

    /**
     * Called each time UrlEditFactory builds a URL field, with an inflater taken from the
     * toolbar's context.
     */
    protected abstract UrlEdit createUrlEdit(LayoutInflater inflater);

    /**
     * The returned listener is added last to every URL field's enter-key listener, after the
     * history list is dismissed and the URL is submitted.
     */
    protected abstract EnterKeyListener.OnSubmitListener createUrlEditListener();

    /**
     * Called once per createView, before the TabManager is built, because its result is passed to
     * the TabManager constructor.
     */
    protected abstract ScriptListener createScriptListener();

    /**
     * Only stores the shared toolbar and progress indicator; no views exist until createView.
     */
    public BrowserViewContainer(ToolbarController toolbarController, ProgressIndicator progressIndicator) {
        this.toolbarController = toolbarController;
        this.progressIndicator = progressIndicator;
    }

    @Override
    public final void create() {
        super.create();

        // The icons go into a private app directory named "icons". If the lookup failed and
        // returned null, this step is skipped and create carries on.
        WebIconDatabase db = getWebIconDatabase();
        if (db != null) {
            String iconDatabasePath = context.getDir("icons", Context.MODE_PRIVATE).getPath();
            db.open(iconDatabasePath);
        }

        if (whiteListRegistration == null) {
            whiteListRegistration = new ReceiverRegistration(context, whiteListReceiver);
        }
        // The filter admits only the whitelist action, and AdBlockWhiteListReceiver checks the
        // same action again before it acts.
        whiteListRegistration.context.registerReceiver(whiteListRegistration.receiver,
                                                new IntentFilter("ADBLOCK_WHITE_LIST_MODIFIED_MSG"));
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built before the TabManager because the TabManager constructor takes it.
        ScriptListener scriptListener = createScriptListener();

        // Inflated with a null parent, so the layout is not attached here and the container
        // argument goes unused.
        rootView = LayoutInflater.from(context).inflate(R.layout.browser_vc, null);
        // UrlEditFactory makes each tab's URL field go through the subclass hooks.
        // ActionBarCallbacks and DownloadEntriesCallbacks are the listeners that report tab and
        // download changes back to this class.
        browser = new TabManager(toolbarController, (MasterActivity) getActivity(), rootView, new UrlEditFactory(), scriptListener,
                                 new ActionBarCallbacks(), new DownloadEntriesCallbacks());

        // Construction order matters. DownloadButtonController needs the DownloadSheet, and the
        // WebViewFactory needs the BookmarksDrawerController and FullscreenVideoController. All of them
        // must exist before any tab is created below, because tabs read webViewFactory when they are
        // built.
        bookmarksDrawer           = new BookmarksDrawerController((MasterActivity) getActivity(), browser);
        // The sheet is built before DownloadButtonController because that constructor takes it.
        downloadSheet             = new DownloadSheet((MasterActivity) getActivity(), browser);
        downloadButtonController  = new DownloadButtonController((MasterActivity) getActivity(), rootView, browser, downloadSheet);
        fullscreenVideoController = new FullscreenVideoController(rootView, toolbarController);
        // Assigned straight to the manager's public field. The RestoredTab constructor below reads
        // it, so this must happen before any tab is restored.
        browser.webViewFactory    = new WebViewFactory((MasterActivity) getActivity(), browser, bookmarksDrawer, fullscreenVideoController,
                                                    progressIndicator);

        // History view
        historyContainer = (ViewGroup) rootView.findViewById(R.id.historyViewContainer);
        // A click on the container outside the list rows hides the list; see
        // HistoryContainerClickListener.
        historyContainer.setOnClickListener(new HistoryContainerClickListener());

        // The layout is expected to put the RecyclerView as the container's first child, and
        // getHistoryAdapter relies on the same position.
        RecyclerView historyRecyclerView = (RecyclerView) historyContainer.getChildAt(0);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        historyRecyclerView.addItemDecoration(new DividerDecoration(context, R.drawable.divider_history_list));
        historyRecyclerView.setAdapter(new HistoryAdapter(context, new HistoryItemCallbacks()));

        // Tabs
        TabManager tabs = this.browser;
        // Tabs are restored only when saving tabs is enabled and the store holds some; otherwise a
        // single default tab is opened.
        if (AppSettings.isSaveTabs() && DaoFactory.getTabStore().hasTabs()) {
            List<RecordItem> items = DaoFactory.getTabStore().getTabs();

            // Holds the list index of the selected record and stays 0 when none is flagged, so the
            // first tab is then selected. Example: records [A, B selected, C] give createTab for
            // B, RestoredTab entries for A and C, and selectTab(1). If several records are
            // flagged, each is loaded and the last one's index wins.
            int position = 0;
            for (int i=0; i<items.size(); i++) {
                RecordItem item = items.get(i);
                if (item.selected) {
                    // Auto-load session tab
                    tabs.createTab(item.url, item.incognito);
                    position = i;
                } else {
                    // Add auto-load suspended session tab
                    tabs.addTab(new RestoredTab(item, tabs.activity, tabs.toolbar, tabs.webViewFactory, tabs.urlEditor,
                                                tabs.thumbnailer, tabs.isEmptyViewShown(), tabs.tabListener, tabs.tabClickListener,
                                                tabs.closeClickListener));
                }
            }
            tabs.selectTab(position);
        } else {
            browser.addDefaultTab();
        }

        // Tutorial button helper
        TutorialButton tutorialButtonHelper = new TutorialButton(rootView);
        // The false default means the button appears, with its slide-in animation, until something
        // stores the dismissed flag in TutorialPrefs.
        boolean isButtonDismissed = TutorialPrefs.getPrefs().getBoolean("WAS_TUTORIAL_BUTTON_DISMISSED_KEY", false);
        if(!isButtonDismissed) {
            tutorialButtonHelper.tutorialButton.setVisibility(View.VISIBLE);
            tutorialButtonHelper.tutorialButton.startAnimation(AnimationUtils.loadAnimation(tutorialButtonHelper.tutorialButton.getContext(),
                                                                                    R.anim.anim_tutorial_button_from_bottom_appear));
        }

        return rootView;
    }

    @Override
    public final void start() {
        super.start();

        // Set up Action Bar
        ActionBar actionBar = ((MasterActivity) getActivity()).getSupportActionBar();
        // Captured before the title and custom-view flags change, so that stop can restore exactly
        // these options.
        originalDisplayOptions = actionBar.getDisplayOptions();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        getActivity().setTitle(R.string.browserViewContainerTitle);

        // Page progress
        progressIndicator.show();

        // Web View
        if (browser.getCurrentTab() != null) {
            browser.getCurrentTab().resume();
        }

        // Toolbar
        bookmarksDrawer.activity.unlockRightDrawer();
        if (!bookmarksDrawer.isBookmarksShown()) {
            bookmarksDrawer.activity.addDrawerListener(bookmarksDrawer.bookmarksDrawerListener);
        }
        bookmarksDrawer.activity.addDrawerListener(bookmarksDrawer.navigationListener);

        // Drop down
        if (downloadButtonController.tabManager.hasDownloadEntries()) {
            downloadButtonController.downloadButton.setVisibility(View.VISIBLE);
            downloadButtonController.downloadButton.startAnimation(downloadButtonController.appearAnimation);
        }
    }

    @Override
    public final void stop() {
        super.stop();

        // Restore action bar display options
        ((MasterActivity) getActivity()).getSupportActionBar().setDisplayOptions(originalDisplayOptions);

        // Exit custom views
        toolbarController.clearCustomViews();
        toolbarController.clearOverlay();

        // Page progress
        progressIndicator.hide();

        // Pause current tab and save tabs
        if (browser.getCurrentTab() != null) {
            // Only the current tab is paused, and saveTabs runs whether or not a current tab
            // exists.
            browser.getCurrentTab().pause();
        }
        browser.saveTabs();

        // Toolbar
        bookmarksDrawer.activity.removeDrawerListener(bookmarksDrawer.bookmarksDrawerListener);
        bookmarksDrawer.activity.removeDrawerListener(bookmarksDrawer.navigationListener);
    }

    @Override
    public final void destroy() {
        super.destroy();
        // The null check covers a destroy that was never preceded by create.
        if (whiteListRegistration != null) {
            whiteListRegistration.unregister();
        }
        // Each tab is destroyed first; the list is cleared only after the loop, because clearing
        // it inside the for-each would throw ConcurrentModificationException.
        for (Tab tab : browser.tabs) {
            tab.destroy();
        }
        browser.tabStrip.removeAllViews();
        browser.browserContainer.removeAllViews();
        browser.tabs.clear();
        // Cached icons are removed on every destroy, if the database can be obtained.
        WebIconDatabase db = getWebIconDatabase();
        if (db != null) {
            db.removeAllIcons();
        }
    }

    @Override
    public final void destroyView() {
        super.destroyView();
        // Browsing data is cleared on view teardown only when the clear-on-exit setting is on.
        if (AppSettings.isClearDataOnExit()) {
            clearBrowsingData();
        }
    }

    @Override
    public final View getView() {
        return rootView;
    }

    /*****************/
    /** LIFECYCLE  ***/
    /*****************/

    @Override
    public final boolean onBackPressed() {
        // Back presses are checked in order: fullscreen video, bookmarks drawer, tab switcher,
        // history list, find bar, then page history. Each one that applies consumes the press by
        // returning true, and super is reached only when none applies.
        if (fullscreenVideoController.isFullscreen()) {
            fullscreenVideoController.exitFullscreen();
            return true;
        }

        // Bookmarks: return to the top level, then close the drawer
        if (bookmarksDrawer.isBookmarksShown()) {
            BookmarkListView bookmarksView = bookmarksDrawer.bookmarksView;
            // From any nested level, one press jumps straight to ROOT rather than up a single
            // level.
            if (bookmarksView.level != BookmarkListView.Level.ROOT) {
                bookmarksView.setLevel(BookmarkListView.Level.ROOT);
                return true;
            }
            // If bookmarks are flagged as shown but the drawer is already closed, the press falls
            // through to the checks below.
            if (bookmarksDrawer.activity.isRightDrawerOpen()) {
                bookmarksDrawer.activity.closeRightDrawer();
                return true;
            }
        }

        if (browser.isTabsVisible()) {
            browser.hideTabs();
            return true;
        }

        // Hide history list, if visible
        if (isHistoryVisible()) {
            hideHistoryList();
            return true;
        }

        TabView tab = browser.getCurrentTab();
        if (tab != null && tab.isFindBarShown()) {
            tab = browser.getCurrentTab();
            if (tab != null) {
                tab.hideFindBar();
            }
            return true;

        } else {
            Tab _tab = browser.getCurrentTab();
            // The tab's download entries are cleared before going back, so entries collected on
            // the page being left do not carry over.
            if (  _tab != null && _tab.canGoBack()) {
                _tab = browser.getCurrentTab();
                if (_tab != null) {
                    _tab.clearDownloadEntries();
                    _tab.goBack();
                }
                return true;
            }
        }

        return super.onBackPressed();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tab grid is re-laid out only while it is visible.
        if (browser.isTabsVisible()) {
            browser.updateTabsLayout();
        }
    }

    @Override
    public final boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_vc_actions, menu);

        // The icon is redrawn from the tab count and incognito state each time the menu is
        // created. ActionBarCallbacks invalidate the menu on every tab change, which re-runs this
        // and keeps the count current.
        Bitmap tabsRasterIcon = IconGenerator.createTabCountIcon(browser.getTabCount(), browser.isCurrentTabIncognito());
        menu.findItem(R.id.tabs).setIcon(new BitmapDrawable(context.getResources(), tabsRasterIcon));

        // The popup is built once and refreshed on later menu creations. The moreActionsMenu case
        // in onSelect relies on this having run first.
        if (moreActionsMenu == null) {
            moreActionsMenu = new MoreActionsMenu(browser, bookmarksDrawer, toolbarController.toolbar, this);
        } else {
            moreActionsMenu.refresh();
        }

        MenuIconTinter.tintSubmenuIcons(context, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar items and popup items (this object is the popup's select listener) share
        // onSelect; ids it does not handle fall through to super.
        return onSelect(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onSelect(int actionId) {
        // Navigation actions such as forward, home, tabs and bookmarks also hide the history list.
        // Adding a tab invalidates the menu so that the tab-count icon is updated.
        switch (actionId) {
            case R.id.search:
                browser.showFindBar();
                return true;

            case R.id.forward:
                browser.goForward();
                hideHistoryList();
                return true;

            case R.id.refresh:
                browser.reload();
                return true;

            case R.id.home:
                browser.loadUrl(AppSettings.getBrowserStartPage());
                hideHistoryList();
                return true;

            case R.id.addTab:
                browser.addDefaultTab();
                getActivity().invalidateOptionsMenu();
                return true;

            case R.id.addIncognitoTab:
                browser.addIncognitoTab();
                getActivity().invalidateOptionsMenu();
                return true;

            case R.id.addRemoveBookmark:
                BookmarkToggle.toggle(browser.getCurrentTab());
                return true;

            case R.id.tabs:
                browser.toggleTabs();
                hideHistoryList();
                return true;

            case R.id.bookmarks:
                bookmarksDrawer.showBookmarks();
                hideHistoryList();
                return true;

            case R.id.desktopMode:
                AppSettings.toggleUserAgent();
                return true;

            case R.id.adBlock:
                showAdBlockDialog();
                return true;

            case R.id.clearData:
                clearDataAndNotify();
                return true;

            case R.id.moreActionsMenu:
                moreActionsMenu.show();
                return true;

            default:
                return false;
        }
    }

    /**
     * Each time the shown tab resumes or its download entries change, the download sheet and button
     * are refreshed. A change also clears the seen flag before visibility is recomputed, so the
     * button is tinted for new entries.
     */
    final class DownloadEntriesCallbacks implements TabListener {

        @Override
        public void onTabResumed() {
            // The sheet is refreshed before the button's visibility is recomputed.
            downloadSheet.refresh();
            downloadButtonController.refreshVisibility();
        }

        @Override
        public void onDownloadEntriesChanged() {
            downloadSheet.refresh();
            // Marks downloads unseen before the visibility refresh, as the class comment
            // describes.
            downloadButtonController.tabManager.setDownloadsSeen(false);
            downloadButtonController.refreshVisibility();
        }
    }

    /**
     * Every tab change invalidates the options menu so that createOptionsMenu redraws the
     * tab-count icon and refreshes the popup.
     */
    final class ActionBarCallbacks implements TabManager.TabChangeListener {

        @Override
        public void onTabAdded() {
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onTabRemoved() {
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onTabSelected() {
            getActivity().invalidateOptionsMenu();
        }
    }

    /****************/
    /** HELPERS  ***/
    /****************/

    private void clearBrowsingData() {
        // Initialize cookie sync manager
        CookieSyncManager.createInstance(context);

        // Clear saved form fields and passwords
        WebViewDatabase webViewDb = WebViewDatabase.getInstance(context);
        // Form entries, saved site passwords and HTTP auth credentials are cleared from the shared
        // WebView database.
        webViewDb.clearFormData();
        webViewDb.clearUsernamePassword();
        webViewDb.clearHttpAuthUsernamePassword();

        // Clear cookies
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, cookie removal runs asynchronously, and the null callback means
            // completion is not awaited; older versions use the synchronous call.
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie(); // Deprecated in API >= 21
        }

        // Clear geolocation permissions
        GeolocationPermissions.getInstance().clearAll();

        // Clear Web Storage
        WebStorage.getInstance().deleteAllData();

        // Clear recently visited WebView history
        DaoFactory.getHistoryDao().clear();

        // Each tab's cache, form data and history are cleared as well.
        browser.clearAllData();
    }

    /**
     * Performs the same clearing as the clear-on-exit path, then confirms it with a short toast.
     */
    private void clearDataAndNotify() {
        clearBrowsingData();

        // Helpful user notification
        Toast.makeText(context, R.string.dataClearedMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The current tab's URL is passed so that the ad-block settings can act on that page.
     */
    private void showAdBlockDialog() {
        final String urlToBlock = browser.getCurrentUrl();
        AdBlockSettingsLauncher.openSettings(context, urlToBlock);
    }

    /**
     * @return Browser icon database or null if it could not be obtained
     */
    private static WebIconDatabase getWebIconDatabase() {
        // Any exception from getInstance is logged and turned into null, and both callers skip
        // their icon step on null.
        try {
            return WebIconDatabase.getInstance();

        } catch (Exception e) {
            Logger.info(TAG);

            return null;
        }
    }

    /**************/
    /** HISTORY  **/
    /**************/

    private void hideHistoryList() {
        // Hiding also empties the adapter, which is why UrlTextWatcher reloads the full history
        // the next time text is typed while the list is hidden.
        if (isHistoryVisible()) {
            historyContainer.setVisibility(View.GONE);
            getHistoryAdapter().clear();
        }
    }

    private boolean isHistoryVisible() {
        // The container's visibility is the only record of whether the list is shown; there is no
        // separate flag.
        return historyContainer.getVisibility() == View.VISIBLE;
    }

    private static boolean isHistoryEnabled() {
        return AppSettings.hasHistory();
    }

    private HistoryAdapter getHistoryAdapter() {
        // Depends on the same first-child layout that createView sets up.
        return (HistoryAdapter) ((RecyclerView) historyContainer.getChildAt(0)).getAdapter();
    }

    /****************************/
    /** INNER CLASSES  ***/
    /****************************/

    final class UrlEditFactory implements UrlEditor {

        /**
         * The enter-key listeners run in the order added: the history list is hidden first, then
         * the handler submits, and the subclass listener runs last. The same focus listener and
         * text watcher are attached to every field.
         */
        @Override
        public UrlEdit create(UrlEditor.UrlEditHandler listener) {
            // Add default input listeners
            UrlEdit editView = createUrlEdit(LayoutInflater.from(toolbarController.toolbar.getContext()));
            editView.addTextChangedListener(new UrlTextWatcher());
            EnterKeyListener editKeyListener = new EnterKeyListener();
            editKeyListener.addOnSubmitListener(new UrlEditDismissListener());
            editKeyListener.addOnSubmitListener(new UrlSubmitListener(listener));
            editKeyListener.addOnSubmitListener(createUrlEditListener());
            editView.setOnKeyListener(editKeyListener);
            editView.setOnFocusChangeListener(new UrlFocusListener());

            return editView;
        }
    }

    final class UrlTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                // A hidden list was emptied by hideHistoryList, so the full history is reloaded
                // and the last query reset before filtering. Example: typing "ex" reloads on "e"
                // while the list is hidden, then only filters on "x" once it is showing.
                if (isHistoryEnabled() && !isHistoryVisible()) {
                    // Reload the full history before filtering
                    HistoryAdapter adapter = getHistoryAdapter();
                    // The query, the items and the filtered items are replaced together under the
                    // adapter's lock, and notifyDataSetChanged runs after the lock is released.
                    synchronized (adapter) {
                        adapter.filter.lastQuery = null;
                        adapter.items = HistoryAdapter.loadHistory();
                        adapter.filteredItems = adapter.items;
                    }
                    adapter.notifyDataSetChanged();
                }

                if (isHistoryEnabled()) {
                    // Filtering happens only while history is enabled, so with history off the
                    // list never fills from typing.
                    getHistoryAdapter().filter.filter(s);
                }

            } else {
                hideHistoryList();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    final class UrlEditDismissListener implements EnterKeyListener.OnSubmitListener {

        @Override
        public void onSubmit(String query) {
            // Runs first on enter, so the suggestions close before the URL is submitted.
            hideHistoryList();
        }
    }

    final class UrlSubmitListener implements EnterKeyListener.OnSubmitListener {

        private UrlEditor.UrlEditHandler urlEditHandler;

        public UrlSubmitListener(UrlEditor.UrlEditHandler handler) {
            this.urlEditHandler = handler;
        }

        @Override
        public void onSubmit(String query) {
            // The typed query is ignored; the handler decides what to submit.
            urlEditHandler.submit();
        }
    }

    final class UrlFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focusing the field closes the right drawer, and losing focus moves the cursor back
            // to the first character.
            if (hasFocus) {
                ((MasterActivity) getActivity()).closeRightDrawer();
            } else {
                ((EditText) v).setSelection(0);
            }
        }
    }

    final class HistoryItemCallbacks implements HistoryAdapter.HistoryListener {

        @Override
        public void onOpen(String url) {
            // The URL loads in the current tab and the list closes before the screen capture of
            // rootView is taken.
            browser.loadUrl(url);
            hideHistoryList();

            new ScreenCapture(context).capture(rootView);
        }

        @Override
        public void onResultsChanged() {
            // Shows the list only when history is enabled; an already visible list is left as it
            // is.
            if (isHistoryEnabled() && !isHistoryVisible()) {
                historyContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onResultsEmpty() {
            // With no matches, the list is hidden and emptied.
            hideHistoryList();
        }

        @Override
        public void onSearch(String query) {
            // The query is turned into a Google search URL and goes through the same path as
            // picking a history entry.
            onOpen(SearchUrls.getGoogleSearchUrl(query));
        }
    }

    final class HistoryContainerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Hides the list and takes the same screen capture as opening an entry.
            hideHistoryList();

            new ScreenCapture(context).capture(rootView);
        }
    }

    final class AdBlockWhiteListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action or any other action is ignored.
            boolean hasChanges = action != null && action.equals("ADBLOCK_WHITE_LIST_MODIFIED_MSG");

            // Notify every tab about the modified host
            if (hasChanges) {
                // Every tab receives the hostname and decides for itself through reloadIfSame
                // whether to reload.
                String hostname = IntentExtras.getExtraString(intent,
                                                                       "ADBLOCK_WHITE_LIST_MODIFIED_MSG_HOSTNAME_PARAM");
                for (Tab tab : browser.tabs) {
                    tab.reloadIfSame(hostname);
                }
            }
        }
    }
}
