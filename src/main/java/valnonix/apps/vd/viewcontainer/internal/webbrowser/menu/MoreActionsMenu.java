/*
 * Popup of browser actions anchored to the toolbar, built from a layout resource with an icon per
 * item. When the popup view is created, the bookmark item shows whether the current tab's URL is
 * bookmarked, and the desktop-mode item shows a checkbox that matches the user-agent setting.
 * Clicks on those two items also run local handlers that refresh the bookmarks drawer and redraw
 * the icons, while the listener passed to the constructor goes to the base popup.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.menu;

import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import valnonix.apps.libcommon.popup.ActionPopup;
import valnonix.apps.vd.R;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.BookmarksDrawerController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public final class MoreActionsMenu extends ActionPopup {
    BookmarksDrawerController bookmarksDrawer;
    private TabManager tabs;

    public MoreActionsMenu(TabManager tabs, BookmarksDrawerController bookmarksDrawer, Toolbar toolbar, ItemSelectListener listener) {
        super(toolbar, listener);
        this.tabs = tabs;
        this.bookmarksDrawer = bookmarksDrawer;
        this.setItemListener(R.id.addRemoveBookmark, new MoreActionsMenu.BookmarkClickListener());
        this.setItemListener(R.id.desktopMode, new MoreActionsMenu.DesktopModeClickListener());
    }

    @Override
    public final int[][] getItemIconMap() {
        // Each row pairs a menu item id with a drawable resource; the first four rows carry -1
        // instead of a drawable.
        return new int[][]{{R.id.forward, -1},
                           {R.id.refresh, -1},
                           {R.id.home, -1},
                           {R.id.addRemoveBookmark, -1},
                           {R.id.addTab, R.drawable.ic_menu_popup_browser_tab_add},
                           {R.id.addIncognitoTab, R.drawable.ic_menu_popup_browser_tab_incognito},
                           {R.id.bookmarks, R.drawable.ic_menu_popup_bookmarks},
                           {R.id.search, R.drawable.ic_menu_popup_search},
                           {R.id.adBlock, R.drawable.ic_menu_popup_adblock},
                           {R.id.desktopMode, R.drawable.ic_menu_popup_desktop},
                           {R.id.clearData, R.drawable.ic_menu_popup_delete}};
    }

    @Override
    public final void onPopupCreated(View popupView) {
        // Both helpers assume the layout defines these ids with these view types; if a view is
        // missing, the helper throws a NullPointerException.
        this.updateBookmarkIcon((ViewGroup)popupView.findViewById(R.id.addRemoveBookmark));
        updateDesktopModeIcon((TextView)popupView.findViewById(R.id.desktopMode));
    }

    final void updateBookmarkIcon(ViewGroup bookmarkItem) {
        // Asks the bookmark store whether the current tab's URL is saved and picks the filled or
        // outlined icon. It runs on each popup creation and after each bookmark click, so the icon
        // follows the store.
        getBookmarkIcon(bookmarkItem).setImageResource(DaoFactory.getBookmarkDao().contains(this.tabs.getCurrentUrl())?R.drawable.ic_menu_popup_bookmarked:R.drawable.ic_menu_popup_not_bookmarked);
    }

    static void updateDesktopModeIcon(TextView desktopModeItem) {
        int checkboxIcon;
        if (AppSettings.isDesktopUserAgent()) {
            checkboxIcon = R.drawable.ic_menu_popup_checkbox_checked;
        } else {
           checkboxIcon = R.drawable.ic_menu_popup_checkbox;
        }

        // The checkbox is the right compound drawable of the item.
        Drawable[] drawables = desktopModeItem.getCompoundDrawables();
        // A drawable fresh from resources has no bounds, so the call below uses intrinsic bounds;
        // the left, top and bottom drawables are put back unchanged.
        drawables[2] = AppCompatResources.getDrawable(desktopModeItem.getContext(), checkboxIcon);
        desktopModeItem.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private static ImageView getBookmarkIcon(ViewGroup bookmarkItem) {
        // Relies on the icon being the item's first child; any other child type there makes the
        // cast throw.
        return (ImageView)bookmarkItem.getChildAt(0);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.browser_vc_more_actions_menu;
    }

    final class BookmarkClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // onSelect has already toggled the bookmark, so the list and the icon show the new state.
            MoreActionsMenu.this.bookmarksDrawer.reloadBookmarks();
            MoreActionsMenu.this.updateBookmarkIcon((ViewGroup)view);
        }
    }

    final class DesktopModeClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Only the icon is redrawn, from the setting as AppSettings reports it at click time.
            MoreActionsMenu.updateDesktopModeIcon((TextView)view);
        }
    }
}
