/*
 * Filters and observes page loads for browser tabs. Each resource request passes through an ad
 * blocker and a miner blocker, using the page URL from the shared listener as context. Blocked
 * requests get an empty response, and unblocked media URLs are recorded, as recommended when the
 * request carried a user gesture. Navigation hooks update the tab's history and page state, the
 * bookmarks drawer and the shared listener, while URL overrides catch YouTube links and ad-block
 * subscribe links. HTTP authentication is answered through a login dialog.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import valnonix.apps.libcommon.adblock.MinerBlockManager;
import valnonix.apps.libcommon.adblock.AdBlockDialogs;
import valnonix.apps.libcommon.adblock.AdBlockManager;
import valnonix.apps.libcommon.adblock.AdBlockSubscription;
import valnonix.apps.libcommon.dialog.ActivityAlertBuilder;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.ads.InterstitialAds;
import valnonix.apps.vd.util.UrlUtils;
import valnonix.apps.vd.util.YoutubeUtils;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.HttpAuthCancelListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.HttpAuthLoginListener;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.BookmarksDrawerController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.injection.MediaInterceptScript;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.listener.CompositeWebViewListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.Tab;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

/**
 * Custom {@link WebViewClient}
 */
public class BrowserWebViewClient extends WebViewClient {
	private static final String				TAG					= "e";

	/**
	 * null lets WebView fetch the resource itself.
	 */
	private static final WebResourceResponse	NO_RESPONSE			= null;
	/**
	 * A plain-text response with no data stream, so a blocked resource loads as empty content
	 * instead of reaching the network.
	 */
	private static final WebResourceResponse	BLOCKED_RESPONSE	= new WebResourceResponse(
			"text/plain", "utf-8", null);

	private Activity								activity;
	private TabManager						tabManager;
	private BookmarksDrawerController				bookmarksDrawer;
	private CompositeWebViewListener	webViewHelper;
	private AdBlockManager				adBlock;
	private MinerBlockManager				resourceFilter;

	public BrowserWebViewClient(Activity activity, TabManager tabManager, BookmarksDrawerController bookmarksDrawer,
			CompositeWebViewListener helper) {
		super();
		this.activity = activity;
		this.tabManager = tabManager;
		this.bookmarksDrawer = bookmarksDrawer;
		this.webViewHelper = helper;

		adBlock = new AdBlockManager();
		resourceFilter = new MinerBlockManager();
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		// Reloads are skipped so that refreshing a page does not add another visit to the tab.
		if (!isReload) {
			Tab tab = tabManager.findTab(view);
			if (tab != null) {
				tab.recordVisit(url);
			}
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Tab tab = tabManager.findTab(view);
		if (tab != null) {
			tab.onPageStarted(url, favicon);
		}
		if (bookmarksDrawer.isActive()) {
			bookmarksDrawer.onPageStarted(url);
		}
		webViewHelper.onUrlChanged(url);

		InterstitialAds.isAllowedToShow();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// On builds older than KitKat the media intercept script is loaded into the same view after every
		// finished page.
		webViewHelper.onPageFinished(view);
		// compatibility support for android <4.4
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			view.loadUrl(MediaInterceptScript.asJavascriptUrl());
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
			String host, String realm) {
		// Credentials are collected in a dialog; the login or cancel listener answers the handler,
		// and the login listener receives both input fields.
		Activity activity = this.activity;

		ActivityAlertBuilder builder = new ActivityAlertBuilder(activity);
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View dialogLayout = layoutInflater.inflate(R.layout.browser_vc_dialog_http_auth, null);

		EditText usernameEdit = (EditText) dialogLayout.findViewById(R.id.username);
		EditText passwordEdit = (EditText) dialogLayout.findViewById(R.id.password);

		builder.setTitle(R.string.browserViewContainerHttpAuthDialogTitle);
		builder.setMessage(activity.getString(R.string.browserViewContainerHttpAuthDialogSummary, host, realm));
		builder.hideKeyboardOnDismiss = true;
		builder.setView(dialogLayout);

		builder.setPositiveButton(R.string.browserViewContainerHttpAuthDialogPositiveButton,
				new HttpAuthLoginListener(handler, usernameEdit, passwordEdit));
		builder.setNegativeButton(R.string.browserViewContainerHttpAuthDialogNegativeButton, new HttpAuthCancelListener(handler));

		builder.create().show();
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// WebView calls this off the UI thread; the helper is prepared for this view before its
		// page URL is read as the blocking context.
		webViewHelper.prepare(view);
		String pageUrl = webViewHelper.getUrl();

		// The miner blocker is consulted only when the ad blocker does not match.
		boolean blocked = adBlock.requestBlocker.isBlockedRequest(url, pageUrl)
				|| resourceFilter.requestBlocker.isBlockedRequest(url, pageUrl);

		if (!blocked) {
			// This older callback has no gesture information, so media found here is always
			// treated as not recommended.
			handleMediaRequest(view, url, false);
			return NO_RESPONSE;
		} else {
			return BLOCKED_RESPONSE;
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		webViewHelper.prepare(view);
		String pageUrl = webViewHelper.getUrl();

		boolean blocked = adBlock.requestBlocker.isBlockedResource(request, pageUrl)
				|| resourceFilter.requestBlocker.isBlockedResource(request, pageUrl);

		if (!blocked) {
			// With a request object, a media URL counts as recommended when the request had a user
			// gesture: a fetch started by a tap goes to the tab manager's recommended list, and
			// one without a gesture goes to the tab's other list.
			handleMediaRequest(view, request.getUrl().toString(), request.hasGesture());
			return NO_RESPONSE;
		} else {
			return BLOCKED_RESPONSE;
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Both overloads share handleUrl; returning true stops WebView from loading the URL.
		return handleUrl(view, url);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.N)
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return handleUrl(view, request.getUrl().toString());
	}

	private boolean handleUrl(WebView view, String url) {
		// YouTube links are never loaded; a not-supported dialog is shown instead.
		if (YoutubeUtils.isYoutubeUrl(url)) {
			YoutubeUtils.showYoutubeNotSupportedDialog(view.getContext());
			return true;
		}

		// abp:subscribe links are consumed and turned into a subscribe dialog instead of being
		// navigated to.
		if (url.startsWith("abp:subscribe")) {
			subscribeAdBlock(url);
			return true;
		}

		return false;
	}

	private void subscribeAdBlock(String url) {
		AdBlockSubscription.Subscription subscription = AdBlockSubscription.parse(url);
		// The dialog opens only when the parsed subscription is valid and hasOneRequirement is
		// false; every other case shows an invalid-URL toast.
		if (subscription.isValid() && !subscription.hasOneRequirement()) {
			AdBlockDialogs.createSubscribeDialog(activity, subscription.title, subscription.location, subscription.requiresTitle, subscription.requiresLocation)
			.show();
		} else {
			Toast.makeText(activity, R.string.adBlockFailedToSubscribeInvalidUrlMsg, Toast.LENGTH_LONG).show();
		}
	}

	private void handleMediaRequest(final WebView view, final String url, final boolean recommended) {
		// Only media URLs that are not segment URLs are recorded, so individual segment requests
		// are left out.
		if (!UrlUtils.isMediaUrl(url) || UrlUtils.isSegmentUrl(url)) {
			return;
		}

		new StringBuilder("Intercepted media type: ").append(recommended ? "recommended" : "other").append(", url: ")
				.append(url);
		Logger.debug(TAG);
		// The tab lists are updated on the UI thread because interception runs on a background
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Recommended URLs go to the tab manager together with the view; the rest go to
				// the matching tab, if one is found.
				if (recommended) {
					tabManager.addRecommendedUrl(view, url);
					return;
				}
				Tab tab = tabManager.findTab(view);
				if (tab != null) {
					tab.addUnrecommendedUrl(url);
				}
			}
		});
	}
}
