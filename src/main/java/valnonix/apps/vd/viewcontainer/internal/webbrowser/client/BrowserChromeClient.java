/*
 * Receives the WebChromeClient callbacks and routes them into the rest of the browser: load
 * progress goes to the progress bar and the shared listener, titles and favicons go to the Tab
 * found for the calling WebView, and fullscreen video goes to FullscreenVideoController. Popup
 * requests are first checked against ad-block rules and then handled according to the popup
 * setting. openWindow, which the popup dialog listeners also call, attaches a newly opened tab's
 * WebView to the pending window message. Geolocation prompts follow the geolocation setting, and
 * file chooser requests are passed to FileChooserLauncher.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import valnonix.apps.libcommon.result.ActivityResultListener;
import valnonix.apps.libcommon.adblock.AdBlockManager;
import valnonix.apps.libcommon.adblock.filter.RequestBlocker;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.intents.FileChooserLauncher;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.data.store.BookmarkDao;
import valnonix.apps.vd.model.VideoItem;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.progress.ProgressIndicator;
import valnonix.apps.vd.viewcontainer.internal.adapters.BookmarkAdapter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.GeolocationDenyListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.GeolocationGrantListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.FullscreenVideoController;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.BookmarksDrawerController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.listener.CompositeWebViewListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.Tab;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.icons.BitmapComparator;

/**
 * Custom {@link WebChromeClient}
 */
public class BrowserChromeClient extends WebChromeClient {
    private static final String			TAG					= "d";

    private MasterActivity						activity;
    private TabManager					tabManager;
    private BookmarksDrawerController		bookmarksDrawer;
    /**
     * Shared page listener; besides receiving progress, it supplies the page URL used as context
     * for popup blocking.
     */
    private CompositeWebViewListener	progressListener;
    /**
     * Holds the video container, toolbar and content views that onShowCustomView swaps in and out.
     */
    private FullscreenVideoController customViewContainer;
    private ProgressIndicator	progressBar;
    private AdBlockManager			adBlock;

    public BrowserChromeClient(final MasterActivity activity, TabManager tabManager, BookmarksDrawerController bookmarksDrawer,
    		CompositeWebViewListener progressListener,
    		FullscreenVideoController customViewContainer,
    		ProgressIndicator progressBar) {
        super();
        this.activity = activity;
        this.tabManager = tabManager;
        this.bookmarksDrawer = bookmarksDrawer;
        this.progressListener = progressListener;
        this.customViewContainer = customViewContainer;
        this.progressBar = progressBar;

        // This client builds its own AdBlockManager; only its requestBlocker is used here, to
        // check popups.
        adBlock = new AdBlockManager();
    }

    @Override
    public void onProgressChanged(final WebView view, int newProgress) {
        // Each 0–100 progress value goes to the visible bar first and then to the shared listener.
        progressBar.updateProgress(newProgress);
        progressListener.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // findTab may return null for a view it does not track; such callbacks are ignored.
        Tab tab = tabManager.findTab(view);
        if (tab != null) {
            tab.onReceivedTitle(title);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        Tab tab = tabManager.findTab(view);
        if (tab != null) {
            tab.setFavicon(icon);
        }

        // Separately from the tab, the page URL is looked up among bookmarks so that a bookmarked
        // page keeps its stored icon current.
        String url = view.getUrl();
        BookmarkDao bookmarkDao = DaoFactory.getBookmarkDao();
        VideoItem item = bookmarkDao.findByUrl(url);
        // The icon is written only when it differs from the stored thumbnail, which avoids a
        // database write each time the same icon arrives.
        if (item != null && BitmapComparator.isDifferent(item.thumbnail, icon)) {
            bookmarkDao.updateIcon(item, icon);
            // While the drawer is active, the bound row for this bookmark is found by row id and
            // its model and image are refreshed from the item; bookmarks without a holder are
            // skipped.
            if (bookmarksDrawer.isActive()) {
                BookmarkAdapter adapter = bookmarksDrawer.bookmarkAdapter;
                if (adapter.holdersById.containsKey(item.rowId)) {
                    BookmarkAdapter.BookmarkHolder holder = adapter.holdersById.get(item.rowId);
                    holder.bookmark.thumbnail = item.thumbnail;
                    holder.icon.setImageBitmap(item.thumbnail);
                }
            }
        }
    }

    @Override
    public void onShowCustomView(final View view, CustomViewCallback callback) {
        // Entering fullscreen hides the toolbar and the page content and shows the platform's
        // video view in the video container; the callback is kept on the controller for when
        // fullscreen ends.
        FullscreenVideoController controller = customViewContainer;
        controller.toolbarController.rootView.setVisibility(View.GONE);
        controller.viewCallback = callback;
        controller.videoView = view;
        controller.videoContainer.addView(controller.videoView);
        controller.videoContainer.setVisibility(View.VISIBLE);
        controller.contentLayout.setVisibility(View.GONE);
        controller.videoContainer.bringToFront();
    }

    @Override
    public void onHideCustomView() {
        // The controller holds the view and callback stored in onShowCustomView, so leaving
        // fullscreen is delegated to it entirely.
        customViewContainer.exitFullscreen();
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // Returning false tells WebView that no window is created. The request is refused early
        // when ad-block is not exempt, the page is not whitelisted, and a popup rule matches
        // view.getUrl() in the context of the current page URL.
        String url = view.getUrl();
        String pageUrl = progressListener.getUrl();
        RequestBlocker engine = adBlock.requestBlocker;
        if (!engine.enablement.isExempt() && !engine.isWhitelisted(pageUrl)
                && engine.checkRules(url, engine.buildPopupContext(url, RequestBlocker.normalizeUrl(pageUrl)), pageUrl)) {
            return false;
        }

        // Otherwise the popup setting decides: OPEN_IN_NEW_TAB opens the tab at once, ASK defers
        // to a dialog whose buttons send resultMsg later, and both BLOCK variants refuse, one of
        // them with a toast.
        switch (AppSettings.getPopupHandling()) {
            case OPEN_IN_NEW_TAB:
                openWindow(resultMsg);
                return true;

            case ASK: {
                String currentUrl = view.getUrl();
                Dialogs.createYesNoDialogText(activity,
                        activity.getString(R.string.browserViewContainerPopUpWindowDialogTitle),
                        activity.getString(R.string.browserViewContainerPopUpWindowDialogSummary, UrlUtils.stripScheme(currentUrl)),
                        activity.getString(R.string.browserViewContainerPopUpWindowDialogPositiveButton),
                        activity.getString(R.string.browserViewContainerPopUpWindowDialogNegativeButton),
                        new PopupAskOpenListener(this, resultMsg), new PopupAskCancelListener(this, resultMsg))
                        .show();
                // true is returned before the user answers because PopupAskOpenListener or
                // PopupAskCancelListener completes the message later.
                return true;
            }

            case BLOCK_AND_SHOW_MSG:
                Toast.makeText(activity, R.string.browserViewContainerPopUpWindowBlocked, Toast.LENGTH_SHORT).show();
                return false;

            case BLOCK:
                return false;
        }
        return false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        switch (AppSettings.getGeolocationHandling()) {
            case ALLOW:
                // The third argument asks WebView to retain the decision for this origin, so both
                // ALLOW and DENY are remembered.
                callback.invoke(origin, true, true);
                break;

            case DENY:
                callback.invoke(origin, false, true);
                break;

            // In ASK mode the callback is invoked later by the dialog listeners; the origin is
            // shown without its scheme and without trailing slashes.
            case ASK:
                Context context = activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.browserViewContainerGeolocationDialogSummary,
                		UrlUtils.stripTrailingSlashes(UrlUtils.stripScheme(origin))));
                builder.setPositiveButton(R.string.browserViewContainerGeolocationDialogPositiveButton, new GeolocationGrantListener(callback, origin));
                builder.setNegativeButton(R.string.browserViewContainerGeolocationDialogNegativeButton, new GeolocationDenyListener(callback, origin));
                builder.create().show();
                break;

            default:
                break;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {

        // Returning true commits to answering filePathCallback; parseResult turns the chooser
        // result into the chosen URIs, or null when nothing was picked.
        FileChooserLauncher.launch(activity, activity, fileChooserParams, new ActivityResultListener.ResultCallback() {
            @Override
            public final void onActivityResult(int resultCode, Intent data) {
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }
        });

        return true;
    }

	@Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only messages with an empty source id are logged.
        if (consoleMessage.sourceId() != null && consoleMessage.sourceId().isEmpty()) {
            Logger.log(TAG, consoleMessage);
        }
        // true marks every console message as handled, whether or not it was logged.
        return true;
    }

    /**
     * Opens the message in a new tab.
     */
    @SuppressWarnings("deprecation")
    void openWindow(Message resultMsg) {
        // The popup tab takes on the incognito state of the current tab.
        if (tabManager.isCurrentTabIncognito()) {
            tabManager.openIncognitoTab(null);
        } else {
            tabManager.openTab(null);
        }

        // Relies on the tab just opened being the current tab at this point; its WebView goes into
        // the transport, and sending the message makes WebView load the popup there.
        WebView newView = tabManager.getCurrentTab().getWebView();
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newView);
        resultMsg.sendToTarget();

        Toast.makeText(activity, R.string.browserViewContainerPopUpWindowOpened, Toast.LENGTH_SHORT).show();
    }
}
