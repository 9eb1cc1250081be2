/*
 * Wraps an engine implementing Tab and forwards most Tab calls to it, adding the views that
 * TabManager and the toolbar show for this tab. The protected constructor builds the strip entry
 * and the URL field; the public one then creates a live engine, so a subclass can supply a
 * different one. resume adds the URL field to the toolbar and pause removes it, after caching a
 * thumbnail and closing the find bar. The find bar is built on first use, placed in the toolbar
 * overlay, and given match counts by the engine through FindResultListener.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import valnonix.apps.libcommon.screen.ScreenCapture;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadEntry;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditor;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.webview.WebViewFactory;

/**
 * One browser tab as TabManager sees it: the page engine (a live WebViewTab, or for a restored tab a
 * PlaceholderTab until it is first shown), its entry in the tab strip, its URL field in the toolbar
 * and its find-in-page bar in the toolbar overlay.
 */
public class BrowserTab implements Tab, TabView {

    /** The strip entry and its close button, matched by TabManager's click listeners. */
    public final ClickTargets clickTargets;

    /**
     * Assigned after the shared setup, by the public constructor or by a subclass; most Tab calls
     * below forward to it, so it must be set before any of them runs.
     */
    protected Tab engine;
    protected final MasterActivity activity;
    private ToolbarController toolbar;
    private WebViewFactory webViewFactory;
    private ThumbnailRenderer thumbnailer;
    private TabListener tabListener;
    /**
     * Fixed at construction; only takeThumbnail reads it.
     */
    private boolean emptyViewShown;

    protected final UrlEdit urlEdit;
    private FrameLayout view;
    private ImageView thumbnailView;
    private TextView titleView;
    // Last thumbnail taken while the page was on screen; background WebViews draw nothing useful.
    private Bitmap thumbnail;

    private LinearLayout findBar;
    private EditText findField;
    private TextView findCounter;
    /**
     * Guards showFindBar and hideFindBar so repeated calls do nothing, and stops late find results
     * from writing the counter after the bar is closed.
     */
    private boolean findShown;
    /**
     * A field initializer, so it exists before the public constructor calls createEngine and can
     * be handed to the engine.
     */
    private FindResultListener findListener = new FindResultListener();

    public BrowserTab(String url, boolean incognito, MasterActivity activity, ToolbarController toolbar,
                      WebViewFactory webViewFactory, UrlEditor urlEditor, ThumbnailRenderer thumbnailer,
                      boolean emptyViewShown, TabListener tabListener, View.OnClickListener tabClickListener,
                      View.OnClickListener closeClickListener) {
        // Runs first so the URL field, the strip views and the factory, thumbnailer and listener
        // that createEngine needs are all set.
        this(activity, toolbar, webViewFactory, urlEditor, thumbnailer, emptyViewShown, tabListener,
             tabClickListener, closeClickListener);
        this.engine = createEngine(url, incognito);
        // With a null URL the engine starts without a page and the URL field keeps whatever the
        // editor gave it.
        if (url != null) {
            urlEdit.setUrlSilent(url);
        }
    }

    /**
     * Builds everything but the engine, which the calling constructor sets.
     */
    protected BrowserTab(MasterActivity activity, ToolbarController toolbar, WebViewFactory webViewFactory,
                         UrlEditor urlEditor, ThumbnailRenderer thumbnailer, boolean emptyViewShown,
                         TabListener tabListener, View.OnClickListener tabClickListener,
                         View.OnClickListener closeClickListener) {
        this.activity = activity;
        this.toolbar = toolbar;
        this.webViewFactory = webViewFactory;
        this.thumbnailer = thumbnailer;
        this.emptyViewShown = emptyViewShown;
        this.tabListener = tabListener;
        // SubmitHandler reads engine only when Enter is pressed, so it can be created here before
        // engine is assigned.
        this.urlEdit = urlEditor.create(new SubmitHandler());

        int iconSize = activity.getResources().getDimensionPixelSize(R.dimen.toolbarIconSize);
        view = new FrameLayout(activity);
        // A quarter of the icon size, e.g. 12 px for a 48 px icon, used as the entry margin and
        // the title padding.
        int margin = iconSize / 4;
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewParams.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(viewParams);
        view.setOnClickListener(tabClickListener);

        thumbnailView = new ImageView(activity);
        thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
        view.addView(thumbnailView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(activity);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(Color.WHITE);
        // Translucent black behind white text keeps the title readable over any thumbnail.
        titleView.setBackgroundColor(0x99000000);
        // End padding of one icon width keeps the title text clear of the close button in the top
        // end corner.
        titleView.setPadding(margin, margin, iconSize, margin);
        view.addView(titleView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        ImageView closeButton = new ImageView(activity);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(closeClickListener);
        view.addView(closeButton, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.END));

        // Matched by identity, so TabManager must pass the exact view the click came from.
        this.clickTargets = new ClickTargets(view, closeButton);
    }

    /**
     * A live engine: a WebView built by the factory, starting at url when one is given.
     */
    protected final Tab createEngine(String url, boolean incognito) {
        // Each call builds a new engine with this tab's find listener, so match counts from it
        // reach this tab's find bar.
        return new WebViewTab(url, incognito, webViewFactory, findListener, thumbnailer, tabListener);
    }

    /** The strip entry, never null. */
    @Override
    public View getView() {
        return view;
    }

    @Override
    public WebView getWebView() {
        return engine.getWebView();
    }

    @Override
    public String getTitle() {
        return engine.getTitle();
    }

    @Override
    public String getUrl() {
        return engine.getUrl();
    }

    @Override
    public Bitmap getFavicon() {
        return engine.getFavicon();
    }

    /**
     * The thumbnail last taken while the tab was shown, else whatever the engine draws now.
     */
    @Override
    public Bitmap getThumbnail() {
        // The cached shot wins even if the engine could draw a newer one; it is refreshed in pause
        // and onLayoutChanged.
        return thumbnail != null ? thumbnail : engine.getThumbnail();
    }

    @Override
    public void setFavicon(Bitmap favicon) {
        engine.setFavicon(favicon);
    }

    @Override
    public boolean areDownloadsSeen() {
        return engine.areDownloadsSeen();
    }

    @Override
    public void setDownloadsSeen(boolean seen) {
        engine.setDownloadsSeen(seen);
    }

    @Override
    public boolean isResumed() {
        return engine.isResumed();
    }

    @Override
    public void requestFocus() {
        engine.requestFocus();
    }

    /**
     * Shows this tab's URL field in the toolbar and resumes the page.
     */
    @Override
    public void resume() {
        // Each resume adds the field and each pause removes it, so the two calls are expected to
        // alternate.
        toolbar.addCustomView(urlEdit, new Toolbar.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
        engine.resume();
    }

    /**
     * Takes the thumbnail while the page is still on screen, closes the find bar and the URL field,
     * then pauses the page.
     */
    @Override
    public void pause() {
        if (engine.isResumed()) {
            Bitmap shot = takeThumbnail();
            // A null shot keeps the previous thumbnail instead of clearing it.
            if (shot != null) {
                thumbnail = shot;
            }
        }
        // The find bar closes while the engine is still resumed, since closing it clears the
        // page's matches through the engine.
        hideFindBar();
        toolbar.removeCustomView(urlEdit);
        engine.pause();
    }

    @Override
    public void destroy() {
        engine.destroy();
    }

    @Override
    public boolean isIncognito() {
        return engine.isIncognito();
    }

    @Override
    public boolean hasUrl() {
        return engine.hasUrl();
    }

    @Override
    public void loadUrl(String url) {
        engine.loadUrl(url);
        // Shown at once, without waiting for onPageStarted, and silent for the same reason as
        // there.
        urlEdit.setUrlSilent(url);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        engine.onPageStarted(url, favicon);
        // Silent, so the history suggestions do not open for a URL the user did not type.
        if (url != null && !urlEdit.hasFocus()) {
            urlEdit.setUrlSilent(url);
        }
    }

    @Override
    public void setUserAgent(String userAgent) {
        engine.setUserAgent(userAgent);
    }

    @Override
    public boolean canGoBack() {
        return engine.canGoBack();
    }

    @Override
    public void goBack() {
        engine.goBack();
    }

    @Override
    public void goForward() {
        engine.goForward();
    }

    @Override
    public void reload() {
        engine.reload();
    }

    @Override
    public void reloadIfSame(String host) {
        engine.reloadIfSame(host);
    }

    @Override
    public void findAll(String query) {
        engine.findAll(query);
    }

    @Override
    public void findNext() {
        engine.findNext();
    }

    @Override
    public void findPrevious() {
        engine.findPrevious();
    }

    @Override
    public void clearMatches() {
        engine.clearMatches();
    }

    @Override
    public void clearData() {
        engine.clearData();
    }

    @Override
    public boolean isCurrentWebView(WebView webView) {
        return engine.isCurrentWebView(webView);
    }

    @Override
    public void addRecommendedUrl(String url) {
        engine.addRecommendedUrl(url);
    }

    @Override
    public void addUnrecommendedUrl(String url) {
        engine.addUnrecommendedUrl(url);
    }

    @Override
    public List<DownloadEntry> getDownloadEntries() {
        return engine.getDownloadEntries();
    }

    @Override
    public void onReceivedTitle(String title) {
        engine.onReceivedTitle(title);
        // The strip title takes the raw title, even an empty one; onLayoutChanged falls back to
        // the URL.
        titleView.setText(title);
    }

    @Override
    public void recordVisit(String url) {
        engine.recordVisit(url);
    }

    @Override
    public boolean hasDownloadEntries() {
        return engine.hasDownloadEntries();
    }

    @Override
    public int getDownloadEntryCount() {
        return engine.getDownloadEntryCount();
    }

    @Override
    public void clearDownloadEntries() {
        engine.clearDownloadEntries();
    }

    @Override
    public boolean isSnapshotStale() {
        return engine.isSnapshotStale();
    }

    /**
     * Opens the find-in-page bar in the toolbar overlay.
     */
    @Override
    public void showFindBar() {
        if (findShown) {
            return;
        }
        if (findBar == null) {
            buildFindBar();
        }
        findShown = true;
        // Whatever the overlay held is removed first, so it holds only the find bar.
        toolbar.clearOverlay();
        toolbar.overlay.addView(findBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        toolbar.customView = findBar;
        // The overlay is shown and the toolbar taken out of the layout, so the bar takes the
        // toolbar's place.
        toolbar.overlay.setVisibility(View.VISIBLE);
        toolbar.toolbar.setVisibility(View.GONE);
        // Clearing the field fires FindTextWatcher with empty text, which clears old matches and
        // the counter.
        findField.setText("");
        findCounter.setText("");
        findField.requestFocus();
    }

    /**
     * Closes the find-in-page bar and clears its matches; does nothing when it is not open.
     */
    @Override
    public void hideFindBar() {
        if (!findShown) {
            return;
        }
        // Cleared first, so results arriving during or after the close no longer touch the
        // counter.
        findShown = false;
        engine.clearMatches();
        // Done while the field is still attached, since a detached view has no window token to
        // close the keyboard for.
        new ScreenCapture(activity).hideKeyboard(findField);
        toolbar.clearOverlay();
        toolbar.hideOverlay();
    }

    /** True while the find-in-page bar is open, which the back key closes first. */
    @Override
    public boolean isFindBarShown() {
        return findShown;
    }

    /**
     * Refreshes the strip entry: the title and a thumbnail sized for the current layout. The shown
     * tab is drawn again; other tabs keep the thumbnail taken when they were last shown, unless
     * there is none yet or its size no longer fits.
     */
    @Override
    public void onLayoutChanged() {
        String title = getTitle();
        // An empty title, e.g. before the page reports one, shows the URL instead.
        titleView.setText(title.isEmpty() ? getUrl() : title);

        ThumbnailRenderer.ThumbnailSize size = thumbnailer.computeThumbnailSize();
        if (size == null) {
            // No size means thumbnails cannot be sized yet; the title above is still updated.
            return;
        }
        thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(size.thumbWidth, size.thumbHeight));

        Bitmap image;
        // The engine's own thumbnail is shown here without being cached in this tab.
        if (engine.getWebView() == null) {
            // Restored tab: the stored screenshot once loaded, else a blank thumbnail
            image = engine.getThumbnail();
        } else {
            // E.g. a cached 160x90 shot after a layout change to 200x112 is retaken, while a
            // matching size keeps a background tab's shot.
            if (engine.isResumed() || thumbnail == null
                    || thumbnail.getWidth() != size.thumbWidth || thumbnail.getHeight() != size.thumbHeight) {
                Bitmap shot = takeThumbnail();
                if (shot != null) {
                    thumbnail = shot;
                }
            }
            // Still the old shot when takeThumbnail returned null, or null when none was ever
            // taken.
            image = thumbnail;
        }
        thumbnailView.setImageBitmap(image);
    }

    /**
     * A tab with no page while the empty view is shown has nothing to draw, so it gets the blank
     * thumbnail.
     */
    private Bitmap takeThumbnail() {
        if (emptyViewShown && !engine.hasUrl()) {
            ThumbnailRenderer.ThumbnailSize size = thumbnailer.computeThumbnailSize();
            // No size yet gives null, which callers treat as keeping the old thumbnail.
            return size != null ? ThumbnailRenderer.createBlankThumbnail(size) : null;
        }
        return engine.getThumbnail();
    }

    private void buildFindBar() {
        int iconSize = activity.getResources().getDimensionPixelSize(R.dimen.toolbarIconSize);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.toolbarIconPadding);

        // Views are made with the overlay's context, since the bar lives in the overlay.
        findBar = new LinearLayout(toolbar.overlay.getContext());
        findBar.setOrientation(LinearLayout.HORIZONTAL);
        findBar.setGravity(Gravity.CENTER_VERTICAL);

        findField = new EditText(findBar.getContext());
        findField.setSingleLine(true);
        findField.addTextChangedListener(new FindTextWatcher());
        findField.setOnKeyListener(new FindKeyListener());
        // Weight 1 with zero width gives the field all the width the counter and three buttons
        // leave.
        findBar.addView(findField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        findCounter = new TextView(findBar.getContext());
        findBar.addView(findCounter, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Buttons follow the counter in the order previous, next, close.
        addFindButton(android.R.drawable.arrow_up_float, iconSize, padding, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findPrevious();
            }
        });
        addFindButton(android.R.drawable.arrow_down_float, iconSize, padding, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findNext();
            }
        });
        addFindButton(android.R.drawable.ic_menu_close_clear_cancel, iconSize, padding, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFindBar();
            }
        });
    }

    /**
     * The touch area is the icon plus the padding on each side.
     */
    private void addFindButton(int icon, int size, int padding, View.OnClickListener listener) {
        ImageView button = new ImageView(findBar.getContext());
        button.setImageResource(icon);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);
        findBar.addView(button, new LinearLayout.LayoutParams(size + 2 * padding, size + 2 * padding));
    }

    /**
     * Views of one strip entry.
     */
    public static final class ClickTargets {
        private final View tabView;
        private final View closeButton;

        ClickTargets(View tabView, View closeButton) {
            this.tabView = tabView;
            this.closeButton = closeButton;
        }

        public boolean isTabView(View view) {
            return view == tabView;
        }

        public boolean isCloseButton(View view) {
            return view == closeButton;
        }
    }

    /**
     * Enter in the URL field moves the focus to the page.
     */
    final class SubmitHandler implements UrlEditor.UrlEditHandler {
        @Override
        public void submit() {
            // Focus leaves the URL field before the page takes it, so typing goes to the page.
            urlEdit.clearFocus();
            engine.requestFocus();
        }
    }

    final class FindTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change searches again for the whole text; an emptied field clears matches and
            // the counter instead of searching for nothing.
            if (s.length() > 0) {
                findAll(s.toString());
            } else {
                clearMatches();
                findCounter.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    final class FindKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down is handled, so one Enter press moves one match; returning true keeps
            // the single-line field from handling Enter itself.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                findNext();
                return true;
            }
            return false;
        }
    }

    /**
     * Shows "current/total" for the matches the WebView reports.
     */
    final class FindResultListener implements WebView.FindListener {
        @Override
        public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
            // findCounter is null until the bar is first built, and findShown is false once it is
            // closed, so stray results are dropped.
            if (findCounter != null && findShown) {
                // The ordinal is zero-based: active ordinal 2 of 7 matches shows "3/7", and no
                // matches show "0/0".
                findCounter.setText(numberOfMatches > 0
                        ? (activeMatchOrdinal + 1) + "/" + numberOfMatches : "0/0");
            }
        }
    }
}
