/*
 * Callbacks for a web page's URL changes and its load start, progress and finish, plus the page
 * URL the listener currently holds.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.listener;

import android.webkit.WebView;

public interface WebViewListener {
    void onUrlChanged(String url);

    void onPageStarted(WebView view);

    void onProgressChanged(WebView view, int progress);

    void onPageFinished(WebView view);

    String getUrl();
}
