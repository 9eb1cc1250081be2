package valnonix.apps.vd.viewcontainer.internal.webbrowser.listener;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fans each WebView event out to every listener in the order they were added.
 */
public final class CompositeWebViewListener implements WebViewListener {
    private List<WebViewListener> listeners = new ArrayList(4);
    private AtomicBoolean syncPending = new AtomicBoolean(false);

    public final void addListener(WebViewListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Brings the listeners' page URL in line with the view's current URL, which can change without
     * a page start (for example through history.pushState). A WebView may only be read on its own
     * thread, so from request threads the check is posted there, with at most one check pending; a
     * request handled before it runs still sees the previous URL.
     */
    public final void prepare(final WebView view) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            syncUrl(view);
        } else if (syncPending.compareAndSet(false, true)) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    syncPending.set(false);
                    syncUrl(view);
                }
            });
        }
    }

    private void syncUrl(WebView view) {
        String url = view.getUrl();
        if (url != null && !url.equals(getUrl())) {
            onUrlChanged(url);
        }
    }

    @Override
    public final String getUrl() {
        // The URL comes from the first listener added only; with no listeners it is the empty
        // string, never null.
        return this.listeners.isEmpty()?"":this.listeners.get(0).getUrl();
    }

    @Override
    public final void onUrlChanged(String url) {
        // Listeners added from inside a callback during this loop would break the iterator with a
        // ConcurrentModificationException.
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ((WebViewListener)iterator.next()).onUrlChanged(url);
        }

    }

    @Override
    public final void onPageStarted(WebView view) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ((WebViewListener)iterator.next()).onPageStarted(view);
        }

    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ((WebViewListener)iterator.next()).onProgressChanged(view, progress);
        }

    }

    @Override
    public final void onPageFinished(WebView view) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ((WebViewListener)iterator.next()).onPageFinished(view);
        }

    }
}
