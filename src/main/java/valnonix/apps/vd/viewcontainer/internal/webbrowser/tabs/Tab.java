/*
 * Contract for a browser tab as seen by the tab list and menus: content and identity, lifecycle,
 * navigation, find-in-page, data clearing and media URLs collected for download. It is met both by
 * a tab backed by a live WebView and by a placeholder that serves stored data, so getWebView may
 * return null.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadEntry;

public interface Tab {

    View getView();

    WebView getWebView();

    String getTitle();

    String getUrl();

    Bitmap getFavicon();

    Bitmap getThumbnail();

    void setFavicon(Bitmap favicon);

    boolean areDownloadsSeen();

    void setDownloadsSeen(boolean seen);

    boolean isResumed();

    void requestFocus();

    void resume();

    void pause();

    void destroy();

    boolean isIncognito();

    boolean hasUrl();

    void loadUrl(String url);

    void onPageStarted(String url, Bitmap favicon);

    void setUserAgent(String userAgent);

    boolean canGoBack();

    void goBack();

    void goForward();

    void reload();

    void reloadIfSame(String host);

    void findAll(String query);

    void findNext();

    void findPrevious();

    void clearMatches();
    /**
     * Clears cache, form data, history, find matches and SSL preferences.
     */
    void clearData();

    boolean isCurrentWebView(WebView view);

    void addRecommendedUrl(String url);

    void addUnrecommendedUrl(String url);

    List<DownloadEntry> getDownloadEntries();

    void onReceivedTitle(String title);

    void recordVisit(String url);

    boolean hasDownloadEntries();

    int getDownloadEntryCount();

    void clearDownloadEntries();

    /**
     * True when getThumbnail cannot give a current image, as for a placeholder whose stored
     * screenshot is missing or was taken in another orientation.
     */
    boolean isSnapshotStale();
}
