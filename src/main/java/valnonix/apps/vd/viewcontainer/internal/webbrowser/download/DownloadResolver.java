/*
 * Checks candidate download urls with HEAD requests in the background and keeps those that pass in
 * the public items list. The tab listener is told whenever clear runs or an entry is added or
 * replaced. resolve starts one ResolveTask per entry on the network executor. The task filters by
 * status and MIME type and fills in the size for direct links; back on the main thread it merges
 * the entry into items by url. Tasks hold the resolver weakly, so a resolver that has been dropped
 * simply discards their results.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.download;

import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.files.FileTypes;
import valnonix.apps.libcommon.net.HttpRequest;
import valnonix.apps.libcommon.net.HttpResponse;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.useragent.UserAgentProvider;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabListener;

/**
 * Resolves download URLs and collects the resolved entries
 */
public class DownloadResolver {
    private static final String TAG = "f";

    /**
     * Entries added by ResolveTask stay unique by url, because a match found by indexOf is
     * replaced rather than added again.
     */
    public List<DownloadEntry> items = new ArrayList<>(8);
    /**
     * Holds every task started since the last clear, finished or not, so clear can cancel whatever
     * is still running.
     */
    private List<ResolveTask> resolveTasks = new ArrayList<>(4);
    private TabListener listener;

    public DownloadResolver(TabListener listener) {
        this.listener = listener;
    }

    public int size() {
        return items.size();
    }

    /**
     * Cancelling with interruption can stop a task blocked in its request; a cancelled AsyncTask
     * also skips onPostExecute, so no stale entry lands in the emptied list.
     */
    public void clear() {
        for (ResolveTask task : resolveTasks) {
            task.cancel(true);
        }
        resolveTasks.clear();
        items.clear();

        // The listener is notified even when the list was already empty.
        listener.onDownloadEntriesChanged();
    }

    /**
     * An unknown url gives false, so a url not yet in the list never blocks a new entry at the
     * check in onPostExecute.
     */
    public boolean isRecommended(String aUrl) {
        int itemIndex = indexOf(aUrl);
        if (itemIndex == -1) {
            return false;
        }
        return items.get(itemIndex).recommended;
    }

    /**
     * Linear scan using the null-safe url comparison, so a null url matches an entry whose url is
     * also null.
     */
    private int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            DownloadEntry item = items.get(i);
            if (item.isSameUrl(url)) {
                return i;
            }
        }
        return -1;
    }

    public void resolve(DownloadEntry downloadEntry) {
        ResolveTask task = new ResolveTask(this, downloadEntry);
        resolveTasks.add(task);
        task.executeOnExecutor(BackgroundExecutors.networkExecutor);
    }

    static final class ResolveTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<DownloadResolver> owner;
        private DownloadEntry entry;

        public ResolveTask(DownloadResolver owner, DownloadEntry downloadEntry) {
            this.owner = new WeakReference<>(owner);
            this.entry = downloadEntry;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return resolveInfo();
        }

        @Override
        protected void onPostExecute(Boolean isResolved) {
            // isActive checks cancellation and the weak reference again here on the main thread,
            // since clear may have run during the request.
            if (isResolved && isActive()) {
                DownloadResolver owner = this.owner.get();
                // An unrecommended result never replaces a recommended entry with the same url; a
                // recommended result can replace an unrecommended one, and the replacement happens
                // below.
                if (!entry.recommended && owner.isRecommended(entry.url)) {
                    return;
                }

                int itemIndex = owner.indexOf(entry.url);

                if (itemIndex != -1) {
                    DownloadEntry presentEntry = owner.items.get(itemIndex);
                    // equals compares name, url, metadata, size and flag, so a repeat check with
                    // identical results skips the listener; a different size, for example,
                    // replaces the entry.
                    if (presentEntry.equals(entry)) {
                        return;
                    }
                    owner.items.set(itemIndex, entry);
                } else {
                    owner.items.add(entry);
                }
                owner.listener.onDownloadEntriesChanged();
            }
        }

        private boolean isActive() {
            return !isCancelled() && owner.get() != null;
        }

        private Boolean resolveInfo() {
            if (!isActive()) {
                return false;
            }

            HttpResponse c = null;

            try {
                UserAgentProvider userAgentProvider = new UserAgentProvider();
                HttpRequest httpRequest = userAgentProvider.setUrl(entry.url);
                // HEAD fetches only the headers, so the type and length are known without
                // downloading the body.
                httpRequest.method = "HEAD";
                httpRequest.acceptEncoding = "identity"; // disable compression
                c = httpRequest.execute();
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    new StringBuilder("Can't resolve download info, bad HTTP code: ")
                            .append(c.getResponseCode()).append(", url: ").append(entry.url);
                    Logger.warn(TAG);
                    return false;
                }

                String ext = null;
                String type = c.getMimeType();
                if (type != null) {
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    ext = mimeTypeMap.getExtensionFromMimeType(type);
                }
                // Keeps a response with no type or one MimeTypeMap cannot map to an extension; a
                // mapped extension passes only if FileTypes.isMedia accepts it.
                boolean shouldLoad = ext != null && FileTypes.isMedia(ext);
                shouldLoad = shouldLoad || ext == null;

                if (!shouldLoad) {
                    new StringBuilder("Skipping download, because of MIME: ").append(c.getMimeType())
                            .append(", url: ").append(entry.url);
                    Logger.debug(TAG);
                    return false;
                }

                // Only direct links get a size; playlist entries and responses without a length
                // keep the 0 set by the DownloadEntry constructor.
                if (entry.isDirectLink() && c.hasContentLength()) {
                    entry.size = c.getContentLength();
                }
                return true;
            } catch (Exception e) {
                new StringBuilder("Exception while fetching download info: ").append(entry.url);
                Logger.error(TAG);
            } finally {
                // c stays null when the request fails before a response exists, hence this check.
                if (c != null) {
                    c.disconnect();
                }
            }

            return false;
        }
    }

}
