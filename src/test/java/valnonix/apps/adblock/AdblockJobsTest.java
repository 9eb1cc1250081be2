/*
 * Tests the app's ad blocking against a local HTTP server. Each test points the default
 * subscription and the miner list at served files, runs the queued tasks with
 * AdblockTestApp.runTasks, then starts MasterActivity and acts on its WebView through the Browser
 * helper. Blocking is judged from the app's WebViewClient answers to fake sub-resource requests,
 * and downloads are judged from the server's hit counts. Helpers stand in for the platform and the
 * user: page callbacks, network state, stored preferences, an app restart and clicks on settings
 * rows. Each helper idles the main looper so that queued UI work has run before the next assert.
 */
package valnonix.apps.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import valnonix.apps.libcommon.adblock.AdBlockManager;
import valnonix.apps.libcommon.adblock.AdBlockPrefs;
import valnonix.apps.libcommon.adblock.activity.AdBlockSettingsActivity;
import valnonix.apps.libcommon.adblock.activity.AdBlockSettingsForFiltersActivity;
import valnonix.apps.libcommon.adblock.activity.AdBlockSettingsForWhiteListActivity;
import valnonix.apps.libcommon.adblock.config.AdBlockConfig;
import valnonix.apps.libcommon.adblock.engine.AdblockEngine;
import valnonix.apps.libcommon.adblock.filter.MinerListUpdater;
import valnonix.apps.libcommon.adblock.filter.FilterListCollection;
import valnonix.apps.libcommon.adblock.storage.AdblockEntry;
import valnonix.apps.libcommon.adblock.storage.SubscriptionStore;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.testutil.LocalServer;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.MediaScriptBridge;

/**
 * The ad-block jobs from the app's start. Each job runs in its own sandbox (the distinct
 * instrumentedPackages value only keys it): the app keeps process-wide statics (AppGlobals,
 * DbHelper, AdBlockPrefs) that a later test's new Application would otherwise inherit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AdblockTestApp.class)
public class AdblockJobsTest {
	/**
	 * The header lines give a Homepage that filterListsJob expects as the subscription label, with
	 * the trailing slash dropped. The list blocks the whole ads host and has an exception rule for
	 * its /ok/ path, so each test can check both outcomes.
	 */
	private static final String LIST = "[Adblock Plus 2.0]\n! Title: Local EasyList\n! Homepage: http://lists.example.net/\n"
			+ "! Expires: 1 days\n||ads.example.net^\n@@||ads.example.net/ok/\n";
	/**
	 * A one-rule miner list; filterListsJob later compares the stored file with this exact text to
	 * prove that a failed download left the file alone.
	 */
	private static final String MINER_LIST = "[Adblock Plus 2.0]\n||coin.example.org^\n";

	/**
	 * A fresh server for each test, so hit counts start at zero in every job.
	 */
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	@Config(instrumentedPackages = "valnonix.apps.adblock.sandbox.j22")
	public void browserBlockingJob() throws Exception {
		// The served list covers each rule kind that is checked below: a host block with a path
		// exception, a $popup rule, a generic hiding selector, a site-specific selector with a
		// site-specific hiding exception, a $document exception and an $elemhide exception.
		server.put("/easylist.txt", "text/plain", "[Adblock Plus 2.0]\n||ads.example.net^\n@@||ads.example.net/ok/\n"
				+ "||popups.example.org^$popup\n##.ad-banner\nnews.example.com##.sponsor\nnews.example.com#@#.ad-banner\n"
				+ "@@||trusted.example.org^$document\n@@||nohide.example.org^$elemhide\n").put("/nocoin.txt", "text/plain", MINER_LIST);
		SubscriptionStore store = AdBlockConfig.getSubscriptionStorage();
		// The default subscription is redirected before runTasks, so the first download already
		// comes from the local server.
		store.setRedirectUrl(store.getSubscriptions().get(0), server.url("/easylist.txt"));
		setMinerListUrl(server.url("/nocoin.txt"));
		AdblockTestApp.runTasks();
		AdBlockConfig.getWhitelistStorage().addHost("shop.example.com");
		Browser browser = new Browser(startMain());

		String page = "http://news.example.com/today.html";
		browser.open(page);
		assertTrue(browser.blocked("http://ads.example.net/banner.png"));
		assertFalse(browser.blocked("http://ads.example.net/ok/banner.png"));
		assertFalse(browser.blocked("http://cdn.example.com/app.js"));
		// popups: refused when a popup rule matches, else handled per the popup setting (ask)
		WebChromeClient chrome = shadowOf(browser.view).getWebChromeClient();
		// onCreateWindow with a user gesture returns true here because no popup rule matches
		// news.example.com, and the ask dialog is queued on the main looper, which is why the
		// looper is idled before the dialog is read.
		assertTrue(chrome.onCreateWindow(browser.view, false, true, popupMessage(browser.view)));
		ShadowLooper.idleMainLooper();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.dismiss();

		// element hiding: the injected script asks the bridge for this page's selectors
		assertTrue(shadowOf(browser.view).getLastEvaluatedJavascript().contains("getElementHidingSelectors"));
		MediaScriptBridge bridge = (MediaScriptBridge) shadowOf(browser.view).getJavascriptInterface("AppJsInterface");
		assertFalse(bridge.isSelectorHidingInjectAlreadyDone(page));
		// The generic .ad-banner rule and the news.example.com .sponsor rule both apply to this
		// page; the exception list separately reports .ad-banner from the #@# rule.
		assertEquals("[\".ad-banner\",\".sponsor\"]", bridge.getElementHidingSelectors(page));
		assertEquals("[\".ad-banner\"]", bridge.getElementHidingExceptionSelectors(page));
		// Once the page reports the injection as done, the bridge remembers it per page URL.
		bridge.onSelectorHidingInjectDone(page);
		assertTrue(bridge.isSelectorHidingInjectAlreadyDone(page));
		// A page that was never opened gets an empty selector array.
		assertEquals("[]", bridge.getElementHidingSelectors("http://other.example.com/"));

		// exception ($document), whitelisted site, $elemhide page, popup rule
		browser.open("http://trusted.example.org/");
		assertFalse(browser.blocked("http://ads.example.net/banner.png"));
		browser.open("http://www.shop.example.com/cart");
		assertFalse(browser.blocked("http://ads.example.net/banner.png"));
		browser.open("http://nohide.example.org/");
		// $elemhide turns off only element hiding: the request is still blocked, but no selector
		// script runs and the bridge returns no selectors.
		assertTrue(browser.blocked("http://ads.example.net/banner.png"));
		assertFalse(shadowOf(browser.view).getLastEvaluatedJavascript().contains("getElementHidingSelectors"));
		assertEquals("[]", bridge.getElementHidingSelectors("http://nohide.example.org/"));
		browser.open("http://popups.example.org/");
		// On a page matched by the $popup rule, onCreateWindow returns false and no ask dialog
		// appears.
		assertFalse(chrome.onCreateWindow(browser.view, false, true, popupMessage(browser.view)));
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@Config(instrumentedPackages = "valnonix.apps.adblock.sandbox.j23")
	public void filterListsJob() throws Exception {
		// a new install has the default subscription; its row is pointed at the local server
		SubscriptionStore store = AdBlockConfig.getSubscriptionStorage();
		List<AdblockEntry> entries = store.getSubscriptions();
		// A new install starts with exactly one subscription, and the test checks its stored name
		// and source before redirecting it.
		assertEquals(1, entries.size());
		assertEquals("EasyList", entries.get(0).name);
		assertEquals("https://easylist.to/easylist/easylist.txt", entries.get(0).source);
		server.put("/easylist.txt", "text/plain", LIST).put("/nocoin.txt", "text/plain", MINER_LIST);
		store.setRedirectUrl(entries.get(0), server.url("/easylist.txt"));
		setMinerListUrl(server.url("/nocoin.txt"));
		AdblockTestApp.runTasks();
		// One run of the startup tasks downloads each list exactly once.
		assertEquals(1, server.hits("/easylist.txt"));
		assertEquals(1, server.hits("/nocoin.txt"));
		assertEquals("http://lists.example.net", store.getSubscriptions().get(0).label);

		MasterActivity activity = startMain();
		Browser browser = new Browser(activity);
		browser.open("http://news.example.com/");
		assertTrue(browser.blocked("http://ads.example.net/a.js"));
		assertFalse(browser.blocked("http://ads.example.net/ok/a.js"));
		assertTrue(browser.blocked("http://coin.example.org/miner.js"));

		// abp:subscribe link -> dialog; empty name or address refused; the list (and the one it requires) is fetched and used
		server.put("/extra.txt", "text/plain", "[Adblock Plus 2.0]\n||extra-ads.example.com^\n")
				.put("/base.txt", "text/plain", "[Adblock Plus 2.0]\n||base-ads.example.com^\n");
		// The link names both a list and a list it requires, each with a title;
		// shouldOverrideUrlLoading takes the abp: link itself and returns true instead of letting
		// the WebView load it.
		assertTrue(browser.client.shouldOverrideUrlLoading(browser.view, "abp:subscribe?location=" + encode(server.url("/extra.txt"))
				+ "&title=Extra%20list&requiresLocation=" + encode(server.url("/base.txt")) + "&requiresTitle=Base"));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.name), url = dialog.findViewById(R.id.url);
		assertEquals("Extra list", name.getText().toString());
		assertEquals(server.url("/extra.txt"), url.getText().toString());
		// Clearing the name and then the address shows that the positive button validates each
		// field and keeps the dialog open on an error.
		name.setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Enter a name", ((TextInputLayout) dialog.findViewById(R.id.nameInputLayout)).getError());
		name.setText("Extra list");
		url.setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Enter an address", ((TextInputLayout) dialog.findViewById(R.id.urlInputLayout)).getError());
		assertTrue(dialog.isShowing());
		url.setText(server.url("/extra.txt"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		AdblockTestApp.runTasks();
		// The default list plus the added list plus the one it requires gives three subscriptions.
		assertEquals(3, store.getSubscriptions().size());
		assertEquals(1, server.hits("/extra.txt"));
		assertTrue(browser.blocked("http://extra-ads.example.com/b.png"));
		assertTrue(browser.blocked("http://base-ads.example.com/b.png"));
		// a link without a location gets a toast, no dialog
		assertTrue(browser.client.shouldOverrideUrlLoading(browser.view, "abp:subscribe?title=NoLocation"));
		assertEquals("Cannot subscribe: invalid filter list address", ShadowToast.getTextOfLatestToast());

		// next start, subscriptions unchanged: the engine comes back from its saved form (not from the
		// stored raw text, changed here), nothing is fetched
		assertEquals(4 * 24 * 3600, store.getSubscriptions().get(0).ttlSeconds);
		// Overwriting the raw file with a header only and clearing the in-memory rule set means
		// that blocking after the restart can only come from the engine's saved form.
		writeFile("EasyList.filter", "[Adblock Plus 2.0]\n");
		AdblockEngine.getInstance().ruleSet = new FilterListCollection();
		restart();
		assertEquals(1, server.hits("/easylist.txt"));
		assertEquals(1, server.hits("/nocoin.txt"));
		assertTrue(browser.blocked("http://ads.example.net/a.js"));
		assertTrue(browser.blocked("http://extra-ads.example.com/b.png"));

		// lists past their expiry (and a miner list older than two days) are fetched again per the update policy
		DbHelper.getInstance().getWritableDatabase().execSQL(
				"UPDATE adblock_subscriptions SET lastUpdateTime = lastUpdateTime - ?", new Object[] {5 * 24 * 3600});
		File miner = new File(AppGlobals.application.getFilesDir(), "MyMinerList.filter");
		// Three days back, 3 * 24 * 3600 * 1000 = 259200000 ms, makes the miner file older than
		// two days.
		assertTrue(miner.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		network(true, true);
		// Under MANUAL with both networks up, only the miner list is downloaded again; the expired
		// subscriptions are not.
		setPolicy("MANUAL");
		restart();
		assertEquals(1, server.hits("/easylist.txt"));
		assertEquals(2, server.hits("/nocoin.txt"));
		setPolicy("AUTOMATIC_ONLY_WIFI");
		// AUTOMATIC_ONLY_WIFI with mobile data only: still no subscription download.
		network(false, true);
		restart();
		assertEquals(1, server.hits("/easylist.txt"));
		// With wifi the expired subscriptions are downloaded again, including both lists added
		// from the subscribe link.
		network(true, false);
		restart();
		assertEquals(2, server.hits("/easylist.txt"));
		assertEquals(2, server.hits("/extra.txt"));
		assertEquals(2, server.hits("/base.txt"));

		// a list that does not parse is reported, and MasterActivity shows its error dialog
		server.put("/broken.txt", "text/plain", "<html>not a filter list</html>");
		// The list is accepted in the dialog, and the parse failure surfaces only after runTasks
		// downloads it.
		browser.client.shouldOverrideUrlLoading(browser.view, "abp:subscribe?location=" + encode(server.url("/broken.txt")) + "&title=Broken");
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AdblockTestApp.runTasks();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals("The filter list Broken could not be read.",
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
		// a broken miner list download leaves the stored list as it was
		server.put("/nocoin.txt", "text/plain", "<html>not a filter list</html>");
		// A direct miner list update against a page that is not a filter list; the comparison
		// below shows that the old file is kept.
		MinerListUpdater.downloadMinerList();
		AdblockTestApp.runTasks();
		assertEquals(MINER_LIST, new String(java.nio.file.Files.readAllBytes(miner.toPath()), "UTF-8"));
	}

	@Test
	@Config(instrumentedPackages = "valnonix.apps.adblock.sandbox.j24")
	public void settingsScreensJob() throws Exception {
		server.put("/easylist.txt", "text/plain", LIST).put("/nocoin.txt", "text/plain", MINER_LIST)
				.put("/extra.txt", "text/plain", "[Adblock Plus 2.0]\n||extra-ads.example.com^\n");
		SubscriptionStore store = AdBlockConfig.getSubscriptionStorage();
		store.setRedirectUrl(store.getSubscriptions().get(0), server.url("/easylist.txt"));
		setMinerListUrl(server.url("/nocoin.txt"));
		// A second subscription is added next to the default one, so the filter screen below
		// starts with two rows.
		AdBlockManager.addSubscription("Extra", server.url("/extra.txt"));
		AdblockTestApp.runTasks();
		MasterActivity main = startMain();
		Browser browser = new Browser(main);
		browser.open("http://www.news.example.com/a.html");

		// the browser's menu item opens the settings for the current page
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.adBlock)));
		// The settings screen is built from the intent that the menu item started, so it receives
		// the current page's details.
		AdBlockSettingsActivity settings = Robolectric.buildActivity(AdBlockSettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		// ad blocking off: requests pass; on again with no lists loaded: the lists come back
		click(settings, "Block ads");
		assertFalse(browser.blocked("http://ads.example.net/a.js"));
		// Clearing the rule set before turning blocking back on shows that turning it on loads the
		// lists again.
		AdblockEngine.getInstance().ruleSet = new FilterListCollection();
		click(settings, "Block ads");
		AdblockTestApp.runTasks();
		assertTrue(browser.blocked("http://ads.example.net/a.js"));
		// miner blocking off warns once
		click(settings, "Block miners");
		assertFalse(browser.blocked("http://coin.example.org/m.js"));
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Miner blocking off", ((TextView) warning.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		press(warning, DialogInterface.BUTTON_POSITIVE);
		click(settings, "Block miners");
		assertTrue(browser.blocked("http://coin.example.org/m.js"));
		click(settings, "Block miners");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(settings, "Block miners");

		// update policy
		click(settings, "Update filter lists");
		// Row 2 of the policy choices is MANUAL.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(AdBlockPrefs.FilterListUpdatePolicy.MANUAL, AdBlockPrefs.getFilterListUpdatePolicy());
		// update now: refused without a connection; else expired lists and the miner list are fetched
		DbHelper.getInstance().getWritableDatabase().execSQL(
				"UPDATE adblock_subscriptions SET lastUpdateTime = lastUpdateTime - ? WHERE name = ?", new Object[] {5 * 24 * 3600, "Extra"});
		// With no network, the update is refused with a toast, and the runTasks that follows still
		// downloads nothing.
		network(false, false);
		click(settings, "Update filter lists now");
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		AdblockTestApp.runTasks();
		assertEquals(1, server.hits("/extra.txt"));
		// Mobile data alone is enough for a manual update, even under the MANUAL policy.
		network(false, true);
		click(settings, "Update filter lists now");
		assertEquals("Filter list update started", ShadowToast.getTextOfLatestToast());
		AdblockTestApp.runTasks();
		assertEquals(2, server.hits("/extra.txt"));
		assertEquals(1, server.hits("/easylist.txt"));
		assertEquals(2, server.hits("/nocoin.txt"));

		// whitelist: prefilled with the page's host; an invalid host is refused; a change reloads the tabs showing that host
		click(settings, "Allowed sites");
		ActivityController<AdBlockSettingsForWhiteListActivity> whitelist = Robolectric.buildActivity(
				AdBlockSettingsForWhiteListActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
		EditText host = whitelist.get().findViewById(R.id.hostnameEdit);
		// The host field is prefilled with the host of the page that is open.
		assertEquals("www.news.example.com", host.getText().toString());
		host.setText("localhost");
		whitelist.get().findViewById(R.id.addButton).performClick();
		assertEquals("Invalid host name", ((TextInputLayout) whitelist.get().findViewById(R.id.hostnameEditInputLayout)).getError());
		host.setText("https://www.news.example.com/x");
		whitelist.get().findViewById(R.id.addButton).performClick();
		assertEquals(Collections.singletonList("news.example.com"), AdBlockConfig.getWhitelistStorage().getHosts());
		// Pausing and stopping the screen applies the change; the open tab shows that host, so it
		// is reloaded once and its ads pass.
		whitelist.pause().stop();
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(browser.view).getReloadInvocations());
		assertFalse(browser.blocked("http://ads.example.net/a.js"));

		// manage subscriptions: removing the default list asks first; removals apply when the screen stops
		click(settings, "Filter lists");
		ActivityController<AdBlockSettingsForFiltersActivity> filters = Robolectric.buildActivity(
				AdBlockSettingsForFiltersActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
		ListView list = filters.get().findViewById(R.id.activeFilterList);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1, the added list, goes at once; row 0, the default list, first asks in a dialog
		// titled with its name.
		removeButton(list, 1).performClick();
		assertEquals(1, list.getAdapter().getCount());
		removeButton(list, 0).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove EasyList?", ((TextView) confirm.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, list.getAdapter().getCount());
		removeButton(list, 0).performClick();
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		// Removals reach the store only after the screen stops and the queued tasks run.
		filters.pause().stop();
		AdblockTestApp.runTasks();
		assertEquals(0, store.getSubscriptionCount());
		browser.open("http://other.example.com/");
		assertFalse(browser.blocked("http://extra-ads.example.com/a.js"));
		assertFalse(browser.blocked("http://ads.example.net/a.js"));
	}

	private static void press(AlertDialog dialog, int button) {
		// Idles the looper after the click so that whatever the button's handler posted has run.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View removeButton(ListView list, int position) {
		// Asks the adapter for a new row view with no view to reuse and returns its remove button,
		// whose click handler the adapter set.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.removeButton);
	}

	/** Clicks the settings row with this title, as the user does. */
	private static void click(android.app.Activity activity, String title) {
		// Finds the title label anywhere in the screen's views; the row that takes the click is
		// assumed to sit two levels above it.
		TextView label = findText(activity.getWindow().getDecorView(), title);
		assertNotNull(title, label);
		((View) label.getParent().getParent()).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static TextView findText(View v, String text) {
		// Depth-first search that returns the first TextView whose text equals the given text
		// exactly, or null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	private static Message popupMessage(WebView view) {
		// onCreateWindow needs a result Message whose obj is a WebViewTransport; targeting a
		// main-looper Handler lets the app send it.
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		message.obj = view.new WebViewTransport();
		return message;
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static void writeFile(String name, String text) throws Exception {
		// Replaces the named file in the app's files directory with the UTF-8 bytes of the given
		// text.
		java.nio.file.Files.write(new File(AppGlobals.application.getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
	}

	private static MasterActivity startMain() {
		// A launcher intent, so MasterActivity starts as it does from the home screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MasterActivity.class.getName());
		MasterActivity activity = Robolectric.buildActivity(MasterActivity.class, launcher).setup().get();
		// Runs the work that the activity posted during setup, such as creating the first tab's
		// WebView, before the caller searches for it.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** What MyApplication.onCreate does at the next start, with its queued tasks run. */
	private static void restart() {
		// Calls onCreate again on the same Application object, so static state from the first
		// start stays in place, as it does in a real process.
		RuntimeEnvironment.getApplication().onCreate();
		AdblockTestApp.runTasks();
	}

	private static void setMinerListUrl(String url) throws Exception {
		// The miner list address is a private static field, so it is set by reflection with a null
		// target.
		java.lang.reflect.Field field = MinerListUpdater.class.getDeclaredField("minerListUrl");
		field.setAccessible(true);
		// Must run before runTasks, or the first download goes to the built-in address.
		field.set(null, url);
	}

	private static void setPolicy(String policy) {
		// commit writes the value synchronously, so the next restart reads the new policy.
		AppGlobals.sharedPreferences.edit().putString("adBlockFilterListUpdatePolicy", policy).commit();
	}

	private static void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets both network types every time, so no state from an earlier call is left behind.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(wifi, ConnectivityManager.TYPE_WIFI));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(mobile, ConnectivityManager.TYPE_MOBILE));
	}

	private static NetworkInfo info(boolean connected, int type) {
		// Connected or disconnected in both the detailed and the simple state, with subtype 0 and
		// marked as available.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** The browser's WebView and the clients the app set on it. */
	static final class Browser {
		final WebView view;
		final android.webkit.WebViewClient client;

		Browser(MasterActivity activity) {
			// Depth-first search under the content frame for the first WebView, the tab that the
			// app created.
			view = find(activity.findViewById(R.id.contentFrame));
			assertNotNull(view);
			// The client the app set on the view; requests and page events are sent to it
			// directly.
			client = shadowOf(view).getWebViewClient();
		}

		private static WebView find(View v) {
			if (v instanceof WebView) return (WebView) v;
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					WebView w = find(((ViewGroup) v).getChildAt(i));
					if (w != null) return w;
				}
			}
			return null;
		}

		/** A page load as WebView reports it to the app's clients. */
		void open(String url) {
			// After loadUrl, the test calls onPageStarted and onPageFinished itself, so the app
			// sees each page start and finish, then idles for work that they post.
			view.loadUrl(url);
			client.onPageStarted(view, url, null);
			client.onPageFinished(view, url);
			ShadowLooper.idleMainLooper();
		}

		/** A sub-resource request of the page: true when the app answers it with the empty response. */
		boolean blocked(String url) {
			// A null response means the request goes ahead; a blocked one gets a response whose
			// data is null, which the assert checks.
			WebResourceResponse response = client.shouldInterceptRequest(view, request(url));
			if (response != null) assertNull(response.getData());
			return response != null;
		}
	}

	static WebResourceRequest request(final String url) {
		// A minimal sub-resource request: a GET that is not for the main frame, not a redirect,
		// not from a gesture and without headers.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
}
