/*
 * Stands in for a tab that has no live WebView, answering title, URL and incognito state from a
 * stored record. Construction starts a background load of the tab's saved screenshot and its
 * orientation. Until that load lands, or whenever the device orientation differs from the stored
 * one, the thumbnail is a blank bitmap of the renderer's current size and the snapshot counts as
 * stale. Navigation, find, download and lifecycle calls do nothing, and the queries report a
 * paused tab with no WebView, no favicon and no downloads.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.device.Orientation;
import valnonix.apps.vd.data.cache.ScreenshotStore;
import valnonix.apps.vd.model.RecordItem;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadEntry;

public final class PlaceholderTab implements Tab {
    /**
     * Written only by the loader's onPostExecute, which runs on the main thread; it is
     * package-private so the nested loader can set it.
     */
    Bitmap thumbnail;
    int thumbnailOrientation;
    private RecordItem tabInfo;
    private ThumbnailRenderer thumbnailProvider;

    public PlaceholderTab(RecordItem tabInfo, ThumbnailRenderer thumbnailProvider) {
        this.tabInfo = tabInfo;
        this.thumbnailProvider = thumbnailProvider;
        (new PlaceholderTab.ThumbnailLoader(this, tabInfo.id)).executeOnExecutor(BackgroundExecutors.fileExecutor, new Void[0]);
    }

    @Override
    public final String getTitle() {
        return this.tabInfo.title;
    }

    @Override
    public final String getUrl() {
        return this.tabInfo.url;
    }

    @Override
    public final boolean isIncognito() {
        return this.tabInfo.incognito;
    }

    @Override
    public final boolean isSnapshotStale() {
        return !this.isThumbnailValid();
    }

    @Override
    public final Bitmap getThumbnail() {
        if(this.isThumbnailValid()) {
            return this.thumbnail;
        } else {
            // Example: the screenshot was stored in portrait and the device is now landscape, so a
            // blank bitmap at the renderer's computed size is returned; a null size gives a null
            // thumbnail.
            ThumbnailRenderer.ThumbnailSize size = this.thumbnailProvider.computeThumbnailSize();
            return size != null?ThumbnailRenderer.createBlankThumbnail(size):null;
        }
    }

    @Override
    public final View getView() {
        // Computes the thumbnail size as a side effect and returns null, since this tab holds no
        // view.
        this.thumbnailProvider.computeThumbnailSize();
        return null;
    }

    @Override
    public final List<DownloadEntry> getDownloadEntries() {
        // A new empty list on each call, so anything a caller adds is not kept.
        return new ArrayList();
    }

    // A loaded thumbnail is only valid for the orientation it was taken in.
    private boolean isThumbnailValid() {
        // The field holds the orientation the screenshot was stored with, e.g. a portrait
        // shot is not valid after rotating to landscape.
        return this.thumbnail != null && this.thumbnailOrientation == Orientation.getOrientation();
    }

    @Override
    public final boolean areDownloadsSeen() {
        return false;
    }

    @Override
    public final WebView getWebView() {
        return null;
    }

    @Override
    public final void setFavicon(Bitmap favicon) {
    }

    @Override
    public final void loadUrl(String url) {
    }

    @Override
    public final void onPageStarted(String url, Bitmap favicon) {
    }

    @Override
    public final void setDownloadsSeen(boolean seen) {
    }

    @Override
    public final boolean isCurrentWebView(WebView view) {
        return false;
    }

    @Override
    public final void requestFocus() {
    }

    @Override
    public final void reloadIfSame(String host) {
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void setUserAgent(String userAgent) {
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void findAll(String query) {
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final void onReceivedTitle(String title) {
    }

    @Override
    public final void recordVisit(String url) {
    }

    @Override
    public final boolean canGoBack() {
        return false;
    }

    @Override
    public final void goBack() {
    }

    @Override
    public final void addRecommendedUrl(String url) {
    }

    @Override
    public final void goForward() {
    }

    @Override
    public final void addUnrecommendedUrl(String url) {
    }

    @Override
    public final void reload() {
    }

    @Override
    public final Bitmap getFavicon() {
        return null;
    }

    @Override
    public final void findNext() {
    }

    @Override
    public final void findPrevious() {
    }

    @Override
    public final void clearMatches() {
    }

    @Override
    public final void clearData() {
    }

    @Override
    public final boolean isResumed() {
        return false;
    }

    @Override
    public final boolean hasUrl() {
        // Reports false even though the stored record carries a URL.
        return false;
    }

    @Override
    public final boolean hasDownloadEntries() {
        return false;
    }

    @Override
    public final int getDownloadEntryCount() {
        return 0;
    }

    @Override
    public final void clearDownloadEntries() {
    }

    /**
     * Reads the screenshot on the file executor and hands the result back on the main thread.
     */
    static final class ThumbnailLoader extends AsyncTask {
        /**
         * Held weakly, so a pending load does not keep a discarded tab reachable; once the tab is
         * gone, the read is skipped or its result dropped.
         */
        private WeakReference<PlaceholderTab> owner;
        /**
         * The stored record's id, used as the key into the screenshot store.
         */
        private int tabIndex;

        public ThumbnailLoader(PlaceholderTab owner, int tabIndex) {
            this.owner = new WeakReference(owner);
            this.tabIndex = tabIndex;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Pair pair = (Pair)result;
            // A missing screenshot or orientation leaves the tab without a thumbnail, so it keeps
            // showing the blank one.
            if(this.isOwnerAlive() && pair != null && pair.first != null && pair.second != null) {
                PlaceholderTab tab = this.owner.get();
                Bitmap screenshot = (Bitmap)pair.first;
                int orientation = ((Integer)pair.second).intValue();
                tab.thumbnail = screenshot;
                tab.thumbnailOrientation = orientation;
            }

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if(this.isOwnerAlive()) {
                // Both store reads run on the background thread; the pair is unpacked on the main
                // thread, where null elements are rejected.
                return Pair.create(ScreenshotStore.loadScreenshot(this.tabIndex), ScreenshotStore.orientationFor(this.tabIndex));
            } else {
                return null;
            }
        }

        private boolean isOwnerAlive() {
            return this.owner.get() != null;
        }
    }
}
