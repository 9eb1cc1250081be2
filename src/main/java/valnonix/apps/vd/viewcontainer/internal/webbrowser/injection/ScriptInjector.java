/*
 * Decides when to run a page script in a WebView as it loads; subclasses supply the script and the
 * condition. onUrlChanged records the page url and resets the per-page disabled and injected
 * flags. Later page callbacks inject only while the WebView's url equals that recorded url.
 * Injection is tried at page start, on each progress step, and once more at finish through the UI
 * thread, and every public method locks the injector.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.injection;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import valnonix.apps.vd.viewcontainer.internal.webbrowser.listener.WebViewListener;

public abstract class ScriptInjector implements WebViewListener {
    /**
     * disabled blocks injection for the current url until the url changes; injected marks that the
     * finish-time injection has run.
     */
    boolean disabled, injected;
    private String currentUrl;
    Activity activity;

    public ScriptInjector(final Activity activity) {
        this.activity = activity;
        // An empty string rather than null, so isCurrentUrl can call equals with no null check.
        this.currentUrl = "";
        reset();
    }

    @Override
    public synchronized final String getUrl() {
        return currentUrl;
    }

    /**
     * A null url from the WebView makes equals return false, so nothing is injected.
     */
    public synchronized final boolean isCurrentUrl(final String url) {
        return currentUrl.equals(url);
    }

    @Override
    public synchronized final void onUrlChanged(final String url) {
        currentUrl = url;
        reset();
    }

    @Override
    public synchronized final void onPageStarted(final WebView view) {
        if (isCurrentUrl(view.getUrl())) {
            injectScript(view);
        }
    }

    @Override
    public synchronized final void onProgressChanged(final WebView view, final int percent) {
        if (!isCurrentUrl(view.getUrl())) {
            return;
        }
        // At 100 percent it goes through onPageStarted, which checks the url again and injects the
        // same way; lower values inject directly, so a page can receive the script many times.
        if (percent == 100) {
            onPageStarted(view);
        } else {
            injectScript(view);
        }
    }

    @Override
    public synchronized final void onPageFinished(final WebView view) {
        if (injected) {
            return;
        }
        // The check and the injection are posted to the UI thread, where WebView calls belong; the
        // lock is not held across the post but is taken again inside through isCurrentUrl.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isCurrentUrl(view.getUrl())) {
                    return;
                }
                injected = true;
                injectScript(view);
            }
        });
    }

    public synchronized final boolean isScriptDisabled(final String url) {
        if (isCurrentUrl(url)) {
            return disabled;
        }
        return true; // a url other than the current one counts as disabled
    }

    /**
     * A url other than the current one is ignored, so disabling a page already left cannot affect
     * the new one.
     */
    public synchronized final void disableScript(final String url) {
        if (isCurrentUrl(url)) {
            disabled = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void injectScript(final WebView view) {
        // evaluateJavascript exists only from API 19, so older devices get no injection at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && shouldInject()) {
            view.evaluateJavascript(getScript(), null);
        }
    }

    protected abstract boolean shouldInject();
    protected abstract String getScript();

    private void reset() {
        disabled = false;
        injected = false;
    }
}
