package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.view.View;
import android.webkit.WebView;

import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.model.RecordItem;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditor;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.webview.WebViewFactory;

/**
 * A saved tab brought back without loading it: it shows the stored title, URL and screenshot
 * (PlaceholderTab) until TabManager first asks for its WebView to show it, and only then builds the
 * WebView and loads the stored URL.
 */
public final class RestoredTab extends BrowserTab {
    /**
     * The saved record; its URL and incognito flag are read again when the live page is first
     * built.
     */
    private RecordItem savedTab;

    public RestoredTab(RecordItem savedTab, MasterActivity activity, ToolbarController toolbar,
                       WebViewFactory webViewFactory, UrlEditor urlEditor, ThumbnailRenderer thumbnailer,
                       boolean emptyViewShown, TabListener tabListener, View.OnClickListener tabClickListener,
                       View.OnClickListener closeClickListener) {
        super(activity, toolbar, webViewFactory, urlEditor, thumbnailer, emptyViewShown, tabListener,
              tabClickListener, closeClickListener);
        this.savedTab = savedTab;
        // No WebView exists until getWebView is first called; until then the placeholder stands
        // in.
        this.engine = new PlaceholderTab(savedTab, thumbnailer);
        // The stored URL shows in the field at once, before any page has loaded.
        urlEdit.setUrlSilent(savedTab.url);
    }

    /**
     * The first call replaces the placeholder with a live page at the stored URL, keeping the
     * stored incognito flag.
     */
    @Override
    public WebView getWebView() {
        // Only the first call builds the engine. Later calls find a live engine and return its
        // WebView.
        if (engine instanceof PlaceholderTab) {
            engine = createEngine(savedTab.url, savedTab.incognito);
        }
        return engine.getWebView();
    }
}
