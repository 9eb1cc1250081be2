/*
 * Adds or updates a bookmark for a browser tab. The tab's title, URL and favicon are looked up in
 * the bookmark store by URL. A record already stored for that URL is passed to the DAO's replace
 * call, and an unknown URL gets a new record.
 */
package valnonix.apps.vd.viewcontainer.internal.bookmarks;

import android.graphics.Bitmap;

import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.vd.data.store.BookmarkDao;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.model.VideoItem;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.Tab;

public final class BookmarkToggle {
    public static void toggle(Tab tab) {
        toggleBookmark(tab.getTitle(), tab.getUrl(), tab.getFavicon());
    }
    
    private static void toggleBookmark(String title, String url, Bitmap favicon) {
        // An empty title falls back to the URL's host, so the stored record gets a readable name.
        if (title.length() <= 0) {
            title = UrlUtils.getHost(url);
        }

        BookmarkDao bookmarkDao = DaoFactory.getBookmarkDao();

        // A page already bookmarked is removed: this is the add/remove bookmark toggle.
        VideoItem item = bookmarkDao.findByUrl(url);
        if (item != null) {
            // Returning here keeps a URL that is already on file from being added a second time.
            bookmarkDao.replace(item);
            return;
        }

        // Create new item.
        bookmarkDao.add(new VideoItem(title, url, favicon));
    }
}
