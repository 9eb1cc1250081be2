package valnonix.apps.vd.viewcontainer.internal.webbrowser.listener;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fans each WebView event out to every listener in the order they were added.
 */
public final class CompositeWebViewListener implements WebViewListener {
    private List<WebViewListener> listeners = new ArrayList(4);

    public final void addListener(WebViewListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public final String getUrl() {
        // The URL comes from the first listener added only; with no listeners it is the empty
        // string, never null.
        return this.listeners.isEmpty()?"":((WebViewListener)this.listeners.get(0)).getUrl();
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
