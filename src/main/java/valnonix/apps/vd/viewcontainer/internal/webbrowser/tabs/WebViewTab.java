/*
 * Wraps one WebView as a tab: it forwards navigation, find and settings calls to the view, keeps
 * the favicon and a downloads-seen flag, and collects media URLs reported by the page in a
 * download resolver. HLS playlist URLs are first loaded asynchronously and come back through
 * onMasterPlaylist, tagged as recommended or not. Resume and pause are guarded by an active flag,
 * so repeated calls are harmless, and an incognito tab wipes the view's cache, form data and
 * history on each pause and on destroy. Listener events pass through a proxy that drops them
 * unless the tab is resumed.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import valnonix.apps.libcommon.links.HostUtils;
import valnonix.apps.libcommon.links.UrlCodec;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.playlist.PlaylistLoader;
import valnonix.apps.libcommon.playlist.model.MasterPlaylist;
import valnonix.apps.libcommon.playlist.model.MediaPlaylist;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.component.AppComponent;
import valnonix.apps.vd.model.FileItem;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadEntry;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadResolver;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.icons.BitmapComparator;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.webview.WebViewFactory;

public class WebViewTab implements PlaylistLoader.Callback, Tab {
    private static final String TAG = "d";
    // Tags handed to the resolver to tell recommended from unrecommended URLs in its callback.
    private static final Boolean RECOMMENDED_REQUEST;
    private static final Boolean UNRECOMMENDED_REQUEST;
    private boolean active;
    private boolean incognito;
    private WebView webView;
    private boolean resumed;
    private Bitmap favicon;
    private TabListener tabListener;
    private boolean downloadsSeen;
    private ThumbnailRenderer thumbnailRenderer;
    private DownloadResolver downloadResolver;
    private boolean urlLoaded;

    static {
        RECOMMENDED_REQUEST = Boolean.TRUE;
        UNRECOMMENDED_REQUEST = Boolean.FALSE;
    }

    /**
     * A null url creates a view with no initial page; hasUrl then stays false until loadUrl is
     * called.
     */
    public WebViewTab(String url, boolean incognito, WebViewFactory webViewFactory, WebView.FindListener findListener, ThumbnailRenderer thumbnailRenderer, TabListener tabListener) {
        this.resumed = false;
        this.active = false;
        this.incognito = incognito;
        WebView view;
        if(url != null) {
            view = webViewFactory.create(url, incognito);
        } else {
            view = webViewFactory.create(null, incognito);
        }

        view.setFindListener(findListener);
        this.webView = view;
        this.thumbnailRenderer = thumbnailRenderer;
        this.tabListener = new WebViewTab.TabListenerProxy(tabListener);
        this.downloadsSeen = false;
        // Through the proxy, so media found in a background tab leaves the shown tab's button alone.
        this.downloadResolver = new DownloadResolver(this.tabListener);
        boolean urlGiven;
        if(url != null) {
            urlGiven = true;
        } else {
            urlGiven = false;
        }

        this.urlLoaded = urlGiven;
    }

    @Override
    public final WebView getWebView() {
        return this.webView;
    }

    @Override
    public final void requestFocus() {
        this.webView.requestFocus();
    }

    @Override
    public final void resume() {
        // The active flag lets resume run once per pause; a second call leaves the view and the
        // listener untouched.
        if(!this.active) {
            this.webView.onResume();
            // Must be set before notifying: the proxy forwards onTabResumed only when resumed is
            // already true, so swapping these lines would drop the event.
            this.resumed = true;
            this.tabListener.onTabResumed();
            this.active = true;
        }

    }

    @Override
    public final void pause() {
        if(this.active) {
            this.webView.onPause();
            // Cleared first, so the proxy drops any download-change event that arrives after this
            // point.
            this.resumed = false;
            this.clearDataIfIncognito();
            this.active = false;
        }

    }

    @Override
    public final void destroy() {
        // Incognito data is wiped while the view can still be used; after destroy the WebView must
        // not be called.
        this.clearDataIfIncognito();
        this.webView.destroy();
    }

    @Override
    public final void loadUrl(String url) {
        this.webView.loadUrl(url);
        this.urlLoaded = true;
    }

    @Override
    public final boolean canGoBack() {
        return this.webView.canGoBack();
    }

    @Override
    public final void goBack() {
        this.webView.goBack();
    }

    @Override
    public final void goForward() {
        this.webView.goForward();
    }

    @Override
    public final void reload() {
        this.webView.reload();
    }

    @Override
    public final void reloadIfSame(String host) {
        // Reloads only when the page's host matches, e.g. after settings for that host changed.
        // Both sides without a "www."/"m." prefix: the whitelist sends hosts stripped of "www.".
        if(HostUtils.getDomain(this.webView.getUrl()).equals(HostUtils.stripSubdomainPrefix(host))) {
            this.webView.reload();
        }

    }

    @Override
    public final String getTitle() {
        String title = this.webView.getTitle();
        // Gives an empty string instead of null when the view has no title yet, for example before
        // the first load.
        return title != null?title:"";
    }

    @Override
    public final String getUrl() {
        String url = this.webView.getUrl();
        return url != null?url:"";
    }

    @Override
    public final Bitmap getFavicon() {
        return this.favicon;
    }

    @Override
    public final void setFavicon(Bitmap favicon) {
        // The comparator decides whether the new icon replaces the one held; onPageStarted instead
        // sets it unconditionally and clears it when the start event carries no icon.
        if(BitmapComparator.shouldReplace(this.favicon, favicon)) {
            this.favicon = favicon;
        }

    }

    @Override
    public final void setUserAgent(String userAgent) {
        this.webView.getSettings().setUserAgentString(userAgent);
    }

    @Override
    public final void findAll(String query) {
        // Matches are reported asynchronously to the find listener set in the constructor.
        this.webView.findAllAsync(query);
    }

    @Override
    public final void findNext() {
        // True searches forward and false searches backward from the current match.
        this.webView.findNext(true);
    }

    @Override
    public final void findPrevious() {
        this.webView.findNext(false);
    }

    @Override
    public final void clearMatches() {
        this.webView.clearMatches();
    }

    @Override
    public final void clearData() {
        // Passing true also deletes the cache's disk files, not only the in-memory cache.
        this.webView.clearCache(true);
        this.webView.clearFormData();
        this.webView.clearHistory();
        this.webView.clearMatches();
        this.webView.clearSslPreferences();
    }

    private void clearDataIfIncognito() {
        if(this.incognito) {
            this.clearData();
        }

    }

    @Override
    public final boolean isResumed() {
        return this.resumed;
    }

    @Override
    public final boolean isIncognito() {
        return this.incognito;
    }

    @Override
    public final boolean hasUrl() {
        return this.urlLoaded;
    }

    @Override
    public final void onPageStarted(String url, Bitmap favicon) {
        // A new page starts with no collected media entries and with the favicon sent by the start
        // event.
        this.downloadResolver.clear();
        this.favicon = favicon;
    }

    @Override
    public final void onReceivedTitle(String title) {
        if(!this.incognito) {
            // The history entry is keyed by the decoded original URL, as recordVisit stores it, so
            // the title lands on that entry; incognito tabs touch no history.
            DaoFactory.getHistoryDao().rename(UrlCodec.decodeSafely(this.webView.getOriginalUrl()), title);
        }

    }

    @Override
    public final void recordVisit(String url) {
        if(AppSettings.hasHistory() && !this.incognito) {
            // Local files are not recorded.
            boolean isLocalFile;
            if(url.startsWith("file://")) {
                String scheme = UrlUtils.getScheme(url);
                if(scheme != null && scheme.equals("file")) {
                    isLocalFile = true;
                } else {
                    isLocalFile = false;
                }
            } else {
                isLocalFile = false;
            }

            if(!isLocalFile) {
                // Records the view's decoded original URL rather than the url argument, so a
                // redirected load is stored under the address first requested.
                String originalUrl = UrlCodec.decodeSafely(this.webView.getOriginalUrl());
                DaoFactory.getHistoryDao().add(new FileItem(originalUrl));
            }
        }

    }

    @Override
    public final View getView() {
        // Only refreshes the renderer's thumbnail size; this tab supplies no view here.
        this.thumbnailRenderer.computeThumbnailSize();
        return null;
    }

    @Override
    public final Bitmap getThumbnail() {
        // Captured from the live view on each call, which is why isSnapshotStale reports false for
        // this tab.
        return this.thumbnailRenderer.captureThumbnail(this.webView);
    }

    @Override
    public final boolean isCurrentWebView(WebView view) {
        return this.webView == view;
    }

    @Override
    public final void addRecommendedUrl(String url) {
        // Playlist documents are loaded asynchronously first; the tag tells onMasterPlaylist whether
        // a master playlist's URL was recommended or not.
        if(valnonix.apps.vd.util.UrlUtils.isM3u8Url(url)) {
            (new AppComponent()).loadPlaylist(url, this, RECOMMENDED_REQUEST);
        } else {
            // URLs already held as recommended are skipped, so a repeated report adds no
            // duplicate.
            DownloadResolver resolver = this.downloadResolver;
            if(!resolver.isRecommended(url)) {
                resolver.resolve(new DownloadEntry(url, true));
            }
        }

    }

    @Override
    public final void addUnrecommendedUrl(String url) {
        if(valnonix.apps.vd.util.UrlUtils.isM3u8Url(url)) {
            (new AppComponent()).loadPlaylist(url, this, UNRECOMMENDED_REQUEST);
        } else {
            DownloadResolver resolver = this.downloadResolver;
            // The same recommended check applies, so an unrecommended report never adds a URL that
            // is already held as recommended.
            if(!resolver.isRecommended(url)) {
                resolver.resolve(new DownloadEntry(url, false));
            }
        }

    }

    @Override
    public final List<DownloadEntry> getDownloadEntries() {
        // The resolver's own list is returned, so callers see its later additions and clears.
        return this.downloadResolver.items;
    }

    @Override
    public final boolean hasDownloadEntries() {
        return this.downloadResolver.size() > 0;
    }

    @Override
    public final int getDownloadEntryCount() {
        return this.downloadResolver.size();
    }

    @Override
    public final void clearDownloadEntries() {
        this.downloadResolver.clear();
    }

    @Override
    public final void setDownloadsSeen(boolean seen) {
        this.downloadsSeen = seen;
    }

    @Override
    public final boolean areDownloadsSeen() {
        return this.downloadsSeen;
    }

    @Override
    public final void onMasterPlaylist(String url, MasterPlaylist playlist, Object tag) {
        // Any tag other than RECOMMENDED_REQUEST is treated as unrecommended.
        if(tag.equals(RECOMMENDED_REQUEST)) {
            DownloadResolver resolver = this.downloadResolver;
            if(!resolver.isRecommended(url)) {
                resolver.resolve(new DownloadEntry(url, playlist, true));
            }
        } else {
            // The check runs again here because the URL may have been resolved while the playlist
            // was loading.
            DownloadResolver resolver = this.downloadResolver;
            if(!resolver.isRecommended(url)) {
                resolver.resolve(new DownloadEntry(url, playlist, false));
            }
        }

    }

    @Override
    public final void onMediaPlaylist(String url, MediaPlaylist playlist) {
        // A media playlist produces no download entry, only a debug log line.
        Logger.debug(TAG);
    }

    @Override
    public final void onError(String url, PlaylistLoader.LoadError error) {
        StringBuilder message = (new StringBuilder("M3U8 resolve error: ")).append(error).append(", url: ");
        message.append(url);
        Logger.error(TAG);
    }

    @Override
    public final boolean isSnapshotStale() {
        return false;
    }

    // Forwards events only while the tab is resumed.
    final class TabListenerProxy implements TabListener {
        private TabListener delegate;

        public TabListenerProxy(TabListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void onTabResumed() {
            // Reads the outer tab's resumed flag at call time, so events from a paused tab are
            // discarded rather than queued.
            if(WebViewTab.this.resumed) {
                this.delegate.onTabResumed();
            }

        }

        @Override
        public final void onDownloadEntriesChanged() {
            if(WebViewTab.this.resumed) {
                this.delegate.onDownloadEntriesChanged();
            }

        }
    }
}
