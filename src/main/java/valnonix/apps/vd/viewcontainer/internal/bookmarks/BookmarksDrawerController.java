package valnonix.apps.vd.viewcontainer.internal.bookmarks;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.viewcontainer.internal.adapters.BookmarkAdapter;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.view.BookmarkListView;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

/**
 * Controls the bookmark list in the activity's right drawer. The list is built the first time the
 * drawer is pulled open or the bookmarks action runs, and is kept in step with the bookmark store
 * while it is on screen.
 */
public final class BookmarksDrawerController {
    /**
     * Set by the constructor; the file handler and the pick listeners reach the activity through
     * this field.
     */
    public MasterActivity activity;
    /**
     * Null until the list is first built and never reset here, so non-null means "built".
     */
    public BookmarkListView bookmarksView;
    public BookmarkAdapter bookmarkAdapter;
    /** Builds the list when the right drawer starts to open; registered until the list exists. */
    public DrawerLayout.DrawerListener bookmarksDrawerListener = new BookmarksDrawerListener();
    /** Refreshes the list when the drawer opens and leaves edit or delete mode when it closes. */
    public DrawerLayout.DrawerListener navigationListener = new NavigationListener();
    private TabManager tabs;

    public BookmarksDrawerController(MasterActivity activity, TabManager tabs) {
        this.activity = activity;
        this.tabs = tabs;
    }

    /**
     * Stays true once the list has been built, whether or not the drawer is open.
     */
    public boolean isBookmarksShown() {
        return bookmarksView != null;
    }

    /** True while the bookmark list exists and the drawer holding it is open. */
    public boolean isActive() {
        return isBookmarksShown() && activity.isRightDrawerOpen();
    }

    /**
     * The list is built before the drawer opens, so the drawer never opens empty.
     */
    public void showBookmarks() {
        createBookmarksView();
        activity.openRightDrawer();
    }

    /**
     * Called after the current page's bookmark was added or removed (BookmarkToggle.toggle) and
     * after an import (BookmarkImportTask), so the list shows the new state.
     */
    public void reloadBookmarks() {
        if (isBookmarksShown()) {
            bookmarkAdapter.reload();
        }
    }

    /**
     * A page started while the list is on screen, typically one opened from it; the list is
     * reloaded so it matches the store.
     */
    public void onPageStarted(String url) {
        if (isBookmarksShown()) {
            bookmarkAdapter.reload();
        }
    }

    /**
     * Runs once: later calls find the view present and do nothing. The slide listener is removed
     * because building was its only job.
     */
    private void createBookmarksView() {
        if (bookmarksView == null) {
            bookmarksView = new BookmarkListView(activity, tabs, new BookmarkFileHandler(this));
            bookmarkAdapter = bookmarksView.adapter;
            activity.setRightDrawerView(bookmarksView);
            activity.removeDrawerListener(bookmarksDrawerListener);
        }
    }

    final class BookmarksDrawerListener extends DrawerLayout.SimpleDrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Slides of the other drawer are ignored.
            if (activity.isRightDrawerView(drawerView)) {
                createBookmarksView();
            }
        }
    }

    final class NavigationListener extends DrawerLayout.SimpleDrawerListener {
        @Override
        public void onDrawerOpened(View drawerView) {
            // A drawer that opens before the list exists has nothing to reload.
            if (activity.isRightDrawerView(drawerView) && isBookmarksShown()) {
                bookmarkAdapter.reload();
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Closing drops edit or delete mode, so the list reopens at ROOT.
            if (activity.isRightDrawerView(drawerView) && isBookmarksShown()) {
                bookmarksView.setLevel(BookmarkListView.Level.ROOT);
            }
        }
    }
}
