/*
 * Builds a fully configured WebView for each browser tab. create() applies display, zoom, cache,
 * form and location settings, using the privacy flag to turn off storage and caching. It then
 * wires a web client, a chrome client, a JavaScript bridge, a download listener and touch
 * listeners around that view. The two script injectors created per view are shared by the clients,
 * through one composite listener, and by the bridge. The activity, tab manager, bookmarks drawer,
 * fullscreen controller and progress indicator passed to the constructor are held only to be
 * handed to those per-view collaborators.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.webview;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.LayoutConstants;
import valnonix.apps.vd.useragent.UserAgent;
import valnonix.apps.vd.progress.ProgressIndicator;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.BrowserChromeClient;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.BrowserWebViewClient;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.DownloadStartListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.MediaScriptBridge;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.ScrollZoomTouchListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.WebViewLongClickListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.FullscreenVideoController;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.BookmarksDrawerController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.listener.CompositeWebViewListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.injection.AdBlockInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.injection.PageScriptInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public final class WebViewFactory {
    private MasterActivity activity;
    private TabManager tabManager;
    private BookmarksDrawerController bookmarksDrawer;
    private FullscreenVideoController fullscreenVideoController;
    private ProgressIndicator progressIndicator;

    public WebViewFactory(MasterActivity activity,
                          TabManager tabManager, BookmarksDrawerController bookmarksDrawer,
                          FullscreenVideoController fullscreenVideoController, ProgressIndicator progressIndicator) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.bookmarksDrawer = bookmarksDrawer;
        this.fullscreenVideoController = fullscreenVideoController;
        this.progressIndicator = progressIndicator;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView create(String initialUrl, boolean isPrivacyModeEnabled) {
        // New injector instances are made for each WebView, so no injector state is shared between
        // tabs.
        AdBlockInjector adBlockInjector = new AdBlockInjector(activity);
        PageScriptInjector scriptInjector = new PageScriptInjector(activity);
        // The same composite goes to both the web client and the chrome client, so events from
        // either reach the same two injectors.
        CompositeWebViewListener handlers = createHandlers(scriptInjector, adBlockInjector);

        WebView webView = new WebView(activity);
        webView.setLayoutParams(LayoutConstants.FULL_SIZE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setAllowFileAccess(true);
        // setMixedContentMode exists only from API 21, so older devices keep the platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        setUserAgent(webView);
        configureViewport(webView);
        configureCache(webView, isPrivacyModeEnabled);
        configureFormData(webView, isPrivacyModeEnabled);
        configureGeolocation(webView, isPrivacyModeEnabled);
        webView.setWebViewClient(createWebViewClient(handlers));
        webView.setWebChromeClient(createChromeClient(handlers));
        // Page JavaScript reaches the bridge under the name AppJsInterface; the bridge gets this
        // view and the same injector instances the clients notify.
        webView.addJavascriptInterface(createJsInterface(webView, scriptInjector, adBlockInjector), "AppJsInterface");
        webView.setDownloadListener(createDownloadListener());
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new ScrollZoomTouchListener(activity, activity));
        webView.setOnLongClickListener(new WebViewLongClickListener(activity, tabManager));

        // A null URL leaves a blank view for the caller to load later.
        if (initialUrl != null) {
            webView.loadUrl(initialUrl);
        }
        return webView;
    }

    // region Configuration methods
    private static void setUserAgent(@NonNull WebView webView) {
        webView.getSettings().setUserAgentString(UserAgent.getUserAgent());
    }

    private static void configureViewport(@NonNull WebView webView) {
        // A scale of 0 lets the WebView choose the default, which together with the overview mode
        // below zooms out to fit the page width.
        webView.setInitialScale(0);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        // Pinch zoom is enabled, but the next line hides the on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    /**
     * In privacy mode, DOM storage and the app cache are turned off and LOAD_NO_CACHE makes every
     * load skip the cache. The cache path is set in both modes.
     */
    private static void configureCache(@NonNull WebView webView, boolean isPrivacyModeEnabled) {
        webView.getSettings().setDomStorageEnabled(!isPrivacyModeEnabled);
        webView.getSettings().setAppCacheEnabled(!isPrivacyModeEnabled);
        webView.getSettings().setCacheMode(isPrivacyModeEnabled ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCachePath(MyApplication.getInstance().getCacheDir().getAbsolutePath());
    }

    private static void configureFormData(@NonNull WebView webView, boolean isPrivacyModeEnabled) {
        // Form data is saved only outside privacy mode; geolocation below is gated on the same
        // flag.
        webView.getSettings().setSaveFormData(!isPrivacyModeEnabled);
    }

    private static void configureGeolocation(@NonNull WebView webView, boolean isPrivacyModeEnabled) {
        webView.getSettings().setGeolocationEnabled(!isPrivacyModeEnabled);
    }
    // endregion

    private static CompositeWebViewListener createHandlers(PageScriptInjector scriptInjector,
                                                           AdBlockInjector adBlockInjector) {
        // Both injectors are registered on one composite so that a single listener object can be
        // passed to each client.
        CompositeWebViewListener handler = new CompositeWebViewListener();
        handler.addListener(scriptInjector);
        handler.addListener(adBlockInjector);
        return handler;
    }

    private WebViewClient createWebViewClient(CompositeWebViewListener handlers) {
        return new BrowserWebViewClient(activity, tabManager, bookmarksDrawer, handlers);
    }

    private WebChromeClient createChromeClient(CompositeWebViewListener handlers) {
        // Besides the shared handlers, the chrome client also gets the fullscreen video controller
        // and the progress indicator.
        return new BrowserChromeClient(activity, tabManager, bookmarksDrawer, handlers, fullscreenVideoController, progressIndicator);
    }

    private MediaScriptBridge createJsInterface(WebView webView, PageScriptInjector scriptInjector,
                                                AdBlockInjector adBlockInjector) {
        return new MediaScriptBridge(activity, webView, tabManager, scriptInjector, adBlockInjector);
    }
    
    private DownloadListener createDownloadListener() {
        // A new download listener is made for each WebView, built only from the activity.
        return new DownloadStartListener(activity);
    }
}
