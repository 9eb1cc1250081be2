/*
 * Exposes methods that page JavaScript in a WebView can call, in two groups. The element-hiding
 * calls return ad-block selector lists as JSON strings, and they record per host, through the two
 * injectors passed in, that the hiding or media-intercept script has run. The media calls receive
 * one URL or a JSON array of URLs and choose at most one to report. That URL goes to the
 * TabManager on the UI thread as a recommended URL for this bridge's WebView.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.adblock.AdBlockManager;
import valnonix.apps.libcommon.adblock.filter.RequestBlocker;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.util.UrlUtils;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.injection.AdBlockInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.injection.PageScriptInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaScriptBridge {

    private static final String logTag = "c";
    /**
     * Built once and returned whenever a host is not the one the injector accepts as current; it
     * serializes to [].
     */
    private static final String emptyJsonArray = new JSONArray(new ArrayList<String>()).toString();

    private TabManager tabManager;
    private WebView webView;
    private Activity activity;

    private PageScriptInjector mediaInterceptor;
    private AdBlockInjector selectorHidingFilter;

    private AdBlockManager adBlocker;

    public MediaScriptBridge(Activity activity, WebView webView, TabManager tabManager,
                             PageScriptInjector mediaInterceptor,
                             AdBlockInjector selectorHidingFilter) {
        this.activity = activity;
        this.webView = webView;
        this.tabManager = tabManager;
        this.mediaInterceptor = mediaInterceptor;
        this.selectorHidingFilter = selectorHidingFilter;
        // Each bridge creates its own AdBlockManager, and only its requestBlocker is read below.
        this.adBlocker = new AdBlockManager();
    }

    @JavascriptInterface
    public String getElementHidingSelectors(String pageHostname) {
        JSONArray jsonArray;
        // Rules are looked up only when the injector's isCurrentUrl accepts this host.
        if (selectorHidingFilter.isCurrentUrl(pageHostname)) {
            RequestBlocker requestBlocker = adBlocker.requestBlocker;
            // If blocking is exempt or the host is whitelisted for element hiding,
            // RequestBlocker.allowedDomains is serialized in place of the host's blocking rules.
            jsonArray = new JSONArray(
                    !requestBlocker.enablement.isExempt() && !requestBlocker.isElementHidingWhitelisted(pageHostname)
                            ? requestBlocker.rules.getBlockingRules(pageHostname,
                                    RequestBlocker.normalizeUrl(pageHostname))
                            : RequestBlocker.allowedDomains);
            return jsonArray.toString();
        }
        return emptyJsonArray;
    }

    @JavascriptInterface
    public String getElementHidingExceptionSelectors(String pageHostname) {
        JSONArray jsonArray;
        if (selectorHidingFilter.isCurrentUrl(pageHostname)) {
            RequestBlocker requestBlocker = adBlocker.requestBlocker;
            // Same gate as getElementHidingSelectors, but the normal case yields exception rules
            // instead of blocking rules.
            jsonArray = new JSONArray(
                    !requestBlocker.enablement.isExempt() && !requestBlocker.isElementHidingWhitelisted(pageHostname)
                            ? requestBlocker.rules.getExceptionRules(pageHostname,
                                    RequestBlocker.normalizeUrl(pageHostname))
                            : RequestBlocker.allowedDomains);
            return jsonArray.toString();
        }
        return emptyJsonArray;
    }

    @JavascriptInterface
    public boolean isSelectorHidingInjectAlreadyDone(String pageHostname) {
        // Pairs with onSelectorHidingInjectDone, which calls disableScript for the same host; the
        // injector decides the answer.
        return selectorHidingFilter.isScriptDisabled(pageHostname);
    }

    @JavascriptInterface
    public void onSelectorHidingInjectDone(String pageHostname) {
        Logger.debug(logTag);
        selectorHidingFilter.disableScript(pageHostname);
    }

    @JavascriptInterface
    public boolean isMediaInterceptInjectAlreadyDone(String pageHostname) {
        return mediaInterceptor.isScriptDisabled(pageHostname);
    }

    @JavascriptInterface
    public void onMediaInterceptInjectDone(String pageHostname) {
        Logger.debug(logTag);
        mediaInterceptor.disableScript(pageHostname);
    }

    /* Video */

    @JavascriptInterface
    public void videoReady(String videoUrl) {
        if (!UrlUtils.isBlobUrl(videoUrl)) {
            postMediaReady(videoUrl);
        }
    }

    @JavascriptInterface
    public void videosReady(String videoUrlsJsonStringArray) {
        // A malformed array yields an empty or partial list, and an empty list reports nothing.
        final List<String> urls = parseUrlList(videoUrlsJsonStringArray);
        String urlToReport = null;
        for (final String url : urls) {
            // The priority is an m3u8 URL, then any video URL, then the first non-blob URL. For
            // ["a.mp4", "b.m3u8"] the later b.m3u8 wins if isM3u8Url accepts it.
            if (UrlUtils.isM3u8Url(url)) {
                urlToReport = url;
                break;
            }
        }
        if (urlToReport == null) {
            for (final String url : urls) {
                if (UrlUtils.isVideoUrl(url)) {
                    urlToReport = url;
                    break;
                }
            }
        }
        if (urlToReport == null) {
            urlToReport = firstValidUrl(urls);
        }
        if (urlToReport != null) {
            postMediaReady(urlToReport);
        }
    }

    /* Audio */

    @JavascriptInterface
    public void audioReady(String audioUrl) {
        if (!UrlUtils.isBlobUrl(audioUrl)) {
            postMediaReady(audioUrl);
        }
    }

    @JavascriptInterface
    public void audiosReady(String audioUrlsJsonStringArray) {
        final List<String> urls = parseUrlList(audioUrlsJsonStringArray);
        String urlToReport = null;
        for (final String url : urls) {
            // Audio priority is shorter: the first audio URL, then the first non-blob URL.
            if (UrlUtils.isAudioUrl(url)) {
                urlToReport = url;
                break;
            }
        }
        if (urlToReport == null) {
            urlToReport = firstValidUrl(urls);
        }
        if (urlToReport != null) {
            postMediaReady(urlToReport);
        }
    }

    private static List<String> parseUrlList(String json) {
        List<String> urls = new ArrayList<>(16);
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                // If reading an entry throws, the URLs already added are kept and returned.
                urls.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.getMessage();
            Logger.error(logTag);
        }
        return urls;
    }

    private static String firstValidUrl(List<String> urls) {
        for (final String url : urls) {
            // Blob URLs are skipped, and null comes back when the list is empty or every entry is
            // a blob URL.
            if (!UrlUtils.isBlobUrl(url)) {
                return url;
            }
        }
        return null;
    }

    private void postMediaReady(final String url) {
        "Intercepted media type: recommended, url: ".concat(String.valueOf(url));
        Logger.debug(logTag);
        // JavaScript interface methods run on a WebView background thread, so the TabManager
        // update is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabManager.addRecommendedUrl(webView, url);
            }
        });
    }

} /* end of MediaScriptBridge class */
