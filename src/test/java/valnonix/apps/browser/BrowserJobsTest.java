/*
 * Drives the browser screen of MasterActivity through Robolectric, one test per feature. Each test
 * calls start() and then acts as the user would: typing, menu items, taps, and WebViewClient or
 * WebChromeClient callbacks. It then checks the loaded URL, shown dialogs, toasts, started intents
 * or stored rows. The helpers come from BrowserTestBase (start, visit, popup, loaded, dialog,
 * await) and from the private methods at the end. Those methods replay long-press menus, drags,
 * list picks and the add-download dialog. Tests also read shared static state (PageWebView.href,
 * PageWebView.found, GeolocationStore.cleared, DaoFactory stores) and preferences, so values
 * written by one step can affect the next within a test.
 */
package valnonix.apps.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.*;
import android.support.v7.widget.ActionMenuView;
import android.view.*;
import android.webkit.*;
import android.support.v4.app.DialogFragment;
import android.widget.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

import valnonix.apps.testutil.LocalServer;
import valnonix.apps.vd.R;
import valnonix.apps.vd.data.store.BookmarkDao;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.model.*;
import valnonix.apps.vd.viewcontainer.internal.bookmarks.view.BookmarkListView;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.*;

/** One test per browser feature, each started the way the user starts it on MasterActivity's browser screen. */
public class BrowserJobsTest extends BrowserTestBase {

	@Test
	public void urlBarOpensAddressesAndSearchesWords() throws Exception {
		start();
		submit("example.com");
		assertEquals("https://example.com", loaded());
		assertEquals("example.com", urlEdit().getText().toString());
		submit("c++ & go");
		assertEquals("https://www.google.com/search?q=c%2B%2B+%26+go", loaded());
		submit("m.youtube.com/watch?v=x");
		assertEquals("https://www.google.com/search?q=c%2B%2B+%26+go", loaded());
		assertTrue(viewText(dialog().getWindow().getDecorView()).contains(app.getString(R.string.youtubeNotSupportedDialogSummary)));
		// Links on a page: YouTube shows the same notice instead of loading, others load
		dialog().dismiss();
		// false lets the WebView load the link itself; true means the app took it over, here by
		// showing the YouTube notice.
		assertFalse(client().shouldOverrideUrlLoading(web(), "https://example.com/a"));
		assertTrue(client().shouldOverrideUrlLoading(web(), "https://youtu.be/abc"));
		assertTrue(dialog().isShowing());
	}

	/**
	 * With the history size set to 3, the four visits drop the oldest, Alpha One. The visit made
	 * in the incognito tab is not recorded, which leaves three names listed oldest first.
	 */
	@Test
	public void historyRecordsVisitsTrimsAndSuggests() throws Exception {
		prefs().edit().putString("browserHistorySize", "3").commit();
		start();
		visit("https://a.example/one", "Alpha One");
		visit("https://b.example/two", "Beta Two");
		visit("https://a.example/three", "Alpha Three");
		visit("https://c.example/four", "Gamma Four");
		popup(R.id.addIncognitoTab);
		visit("https://secret.example/", "Secret");
		List<String> names = new ArrayList<>();
		for (FileItem f : DaoFactory.getHistoryDao().getAll()) names.add(f.name);
		assertEquals("[Beta Two, Alpha Three, Gamma Four]", names.toString());

		// Typing "alpha" shows suggestions. The first row echoes the typed text, and only Alpha
		// Three is left to match since Alpha One was trimmed.
		urlEdit().setText("alpha");
		View history = activity.findViewById(R.id.historyViewContainer);
		await("suggestions", () -> history.getVisibility() == View.VISIBLE);
		RecyclerView list = layout((RecyclerView) ((ViewGroup) history).getChildAt(0));
		assertEquals(2, list.getChildCount());
		assertEquals("alpha|", viewText(list.getChildAt(0)));
		assertEquals("Alpha Three|https://a.example/three|", viewText(list.getChildAt(1)));
		// Picking a suggestion loads its URL and hides the suggestion container.
		list.getChildAt(1).performClick();
		assertEquals("https://a.example/three", loaded());
		assertEquals(View.GONE, history.getVisibility());
	}

	/**
	 * Opens two normal tabs and one incognito tab, switches back to the first from the tab strip,
	 * and closes the second.
	 */
	@Test
	public void tabsOpenSwitchCloseAndComeBackAfterRestart() throws Exception {
		start();
		visit("https://one.example/", "One");
		popup(R.id.addTab);
		visit("https://two.example/", "Two");
		popup(R.id.addIncognitoTab);
		visit("https://three.example/", "Three");
		shadowOf(activity).clickMenuItem(R.id.tabs);
		assertEquals(3, tabs.tabStrip.getChildCount());
		tabs.tabStrip.getChildAt(0).performClick();
		assertFalse(tabs.isTabsVisible());
		assertEquals("https://one.example/", loaded());
		shadowOf(activity).clickMenuItem(R.id.tabs);
		close(tabs.tabs.get(1));
		assertEquals(2, tabs.tabStrip.getChildCount());

		// Pausing and stopping saves the tabs, and flushDb writes them out before the store is
		// read. The saved rows show the selected first tab and the unselected incognito third tab,
		// so incognito tabs are stored too. A portrait screenshot file is written for tab 1.
		controller.pause().stop();
		flushDb();
		List<String> saved = new ArrayList<>();
		for (RecordItem t : DaoFactory.getTabStore().getTabs()) saved.add(t.url + " " + t.selected + " " + t.incognito);
		assertEquals("[https://one.example/ true false, https://three.example/ false true]", saved.toString());
		assertTrue(new File(app.getExternalFilesDir(null), ".tab_screen_shots/1_portrait.png").length() > 0);

		// The next start reads the store afresh: the selected tab live, the other a placeholder until picked
		controller.destroy();
		// Dropping the cached tabStore makes the next start read the saved tabs instead of reusing
		// the in-memory store.
		setStatic(DaoFactory.class, "tabStore", null);
		start();
		assertEquals("https://one.example/", loaded());
		BrowserTab restored = tabs.tabs.get(1);
		assertTrue(restored instanceof RestoredTab && restored.getUrl().equals("https://three.example/"));
		shadowOf(activity).clickMenuItem(R.id.tabs);
		// Picking the placeholder loads its saved URL, and the tab keeps its incognito flag.
		restored.getView().performClick();
		assertEquals("https://three.example/", loaded());
		assertTrue(tabs.getCurrentTab().isIncognito());

		// Close all, from the tab strip's action bar, leaves one fresh tab
		shadowOf(activity).clickMenuItem(R.id.tabs);
		// The Close all item sits in the tab strip's action mode bar, so it is found in the decor
		// view and fired through that menu.
		ActionBarContextView strip = find(activity.getWindow().getDecorView(), ActionBarContextView.class);
		find(strip, ActionMenuView.class).getMenu().performIdentifierAction(R.id.removeAllTabs, 0);
		assertEquals(1, tabs.getTabCount());
		assertEquals("https://www.google.com", loaded());
	}

	/**
	 * Each addRemoveBookmark press toggles the bookmark, so three presses leave it saved. A
	 * favicon received afterwards is stored as the bookmark thumbnail, checked here by reading
	 * back a red pixel.
	 */
	@Test
	public void bookmarksAddRemoveOpenEditDeleteWithFavicon() throws Exception {
		start();
		visit("https://news.example/", "News");
		BookmarkDao bookmarks = DaoFactory.getBookmarkDao();
		popup(R.id.addRemoveBookmark);
		assertTrue(bookmarks.contains("https://news.example/"));
		popup(R.id.addRemoveBookmark);
		assertFalse(bookmarks.contains("https://news.example/"));
		popup(R.id.addRemoveBookmark);
		Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		chrome().onReceivedIcon(web(), icon);
		assertEquals(Color.RED, bookmarks.findByUrl("https://news.example/").thumbnail.getPixel(1, 1));

		// From another page, the drawer lists the one bookmark, and clicking it loads that
		// bookmark.
		visit("https://other.example/", "Other");
		popup(R.id.bookmarks);
		BookmarkListView drawer = find(activity.rightDrawer, BookmarkListView.class);
		RecyclerView list = layout(find(drawer, RecyclerView.class));
		assertEquals(1, list.getChildCount());
		list.getChildAt(0).performClick();
		assertEquals("https://news.example/", loaded());

		// The first action button puts the rows in edit mode, so a row's action button opens the
		// edit dialog. An empty name keeps the dialog open. A valid name and URL save the bookmark
		// under the new URL and leave the drawer at ROOT level.
		ViewGroup actions = (ViewGroup) drawer.getChildAt(0);
		actions.getChildAt(0).performClick();
		click(layout(list).getChildAt(0).findViewById(R.id.bookmarkActionButton));
		AlertDialog edit = (AlertDialog) dialog();
		((EditText) edit.findViewById(R.id.name)).setText("");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(edit.isShowing());
		((EditText) edit.findViewById(R.id.name)).setText("My news");
		((EditText) edit.findViewById(R.id.url)).setText("https://news.example/today");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(edit.isShowing());
		assertEquals("My news", bookmarks.findByUrl("https://news.example/today").name);
		assertEquals(BookmarkListView.Level.ROOT, drawer.level);

		// The second action button switches rows to delete, and the row button removes the
		// bookmark at once, with no confirmation.
		actions.getChildAt(1).performClick();
		layout(list).getChildAt(0).findViewById(R.id.bookmarkActionButton).performClick();
		assertTrue(bookmarks.getAll().isEmpty());
		assertEquals(0, layout(list).getChildCount());
	}

	/**
	 * The third action button opens a sync list. Item 1 exports through the file picker's
	 * create-file field, and item 0 imports the chosen file.
	 */
	@Test
	public void bookmarksExportToAFileAndImportItBack() throws Exception {
		start();
		BookmarkDao bookmarks = DaoFactory.getBookmarkDao();
		bookmarks.add(new VideoItem("News", "https://news.example/", null));
		bookmarks.add(new VideoItem("Mail", "https://mail.example/", null));
		popup(R.id.bookmarks);
		BookmarkListView drawer = find(activity.rightDrawer, BookmarkListView.class);
		View sync = ((ViewGroup) drawer.getChildAt(0)).getChildAt(2);

		sync.performClick();
		pickItem(1);
		Dialog picker = filePicker();
		((EditText) picker.findViewById(R.id.fileName)).setText("bookmarks.dat");
		picker.findViewById(R.id.createFileButton).performClick();
		click(((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE));
		File file = new File(app.getExternalFilesDir(null), "bookmarks.dat");
		// The export finishes off the main thread, so the test polls until the file has content.
		await("export", () -> file.length() > 0);

		for (VideoItem b : bookmarks.getAll()) bookmarks.replace(b);
		sync.performClick();
		pickItem(0);
		picker = filePicker();
		RecyclerView files = layout(find(picker.getWindow().getDecorView(), RecyclerView.class));
		// File rows carry their File as the tag, which is how the exported file is found.
		for (View row : all(files)) if (file.equals(row.getTag())) row.performClick();
		click(((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE));
		// The import restores both bookmarks, and the drawer list is reloaded with them.
		await("import", () -> bookmarks.getAll().size() == 2);
		assertEquals("Mail", bookmarks.findByUrl("https://mail.example/").name);
		RecyclerView list = find(drawer, RecyclerView.class);
		await("drawer reload", () -> list.getAdapter().getItemCount() == 2);
	}

	/**
	 * Each menu string lists what every item did, in menu order. Phone hits dial, text, add a
	 * contact and copy. Image hits open a tab, load the page, copy, download under the URL's last
	 * segment and share. A video link also offers watching.
	 */
	@Test
	public void longPressMenusDoWhatTheirItemsSay() throws Exception {
		start();
		String pic = "https://img.example/pic.png", clip = "https://v.example/clip.mp4";
		assertEquals("[DIAL tel:5551234, SENDTO smsto:5551234, contact phone=5551234, clip 5551234]",
				menu(WebView.HitTestResult.PHONE_TYPE, "5551234").toString());
		assertEquals("[SENDTO mailto:me@example.com, contact email=me@example.com, clip me@example.com]",
				menu(WebView.HitTestResult.EMAIL_TYPE, "me@example.com").toString());
		assertEquals("[tab " + pic + ", load " + pic + ", clip " + pic + ", download pic.png, share " + pic + "]",
				menu(WebView.HitTestResult.IMAGE_TYPE, pic).toString());
		// The anchor cases pass a null extra and supply the link's url, title and src through
		// PageWebView.href. Setting src turns the anchor into an image anchor with both sets of
		// items.
		PageWebView.href.putString("url", clip);
		PageWebView.href.putString("title", "Clip");
		assertEquals("[tab " + clip + ", clip " + clip + ", clip Clip, download clip.mp4, share " + clip + ", watch " + clip + "]",
				menu(WebView.HitTestResult.SRC_ANCHOR_TYPE, null).toString());
		PageWebView.href.putString("src", pic);
		assertEquals("[tab " + clip + ", tab " + pic + ", load " + pic + ", clip " + clip + ", clip " + pic
						+ ", download clip.mp4, download pic.png, share " + clip + ", watch " + clip + "]",
				menu(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, null).toString());
	}

	/**
	 * The auth dialog names the host and passes the typed user and password to proceed.
	 */
	@Test
	public void pagePromptsAuthGeolocationPopupsFileChooser() throws Exception {
		start();
		List<String> seen = new ArrayList<>();
		client().onReceivedHttpAuthRequest(web(), new HttpAuthHandler() {
			@Override public void proceed(String user, String password) { seen.add("auth " + user + "/" + password); }
			@Override public void cancel() { seen.add("cancel"); }
		}, "intranet.example", "Staff");
		AlertDialog auth = (AlertDialog) dialog();
		assertTrue(viewText(auth.getWindow().getDecorView()).contains("intranet.example"));
		((EditText) auth.findViewById(R.id.username)).setText("ann");
		((EditText) auth.findViewById(R.id.password)).setText("pw");
		click(auth.getButton(AlertDialog.BUTTON_POSITIVE));

		GeolocationPermissions.Callback geo = (origin, allow, retain) -> seen.add("geo " + origin + " " + allow);
		// ALLOW and DENY answer at once with true and false. ASK opens a dialog, and its positive
		// button gives the third answer, true.
		for (String setting : new String[]{"ALLOW", "DENY", "ASK"}) {
			prefs().edit().putString("browserGeolocationRequestHandling", setting).commit();
			chrome().onGeolocationPermissionsShowPrompt("https://map.example", geo);
		}
		click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("[auth ann/pw, geo https://map.example true, geo https://map.example false, geo https://map.example true]", seen.toString());

		WebView opener = web();
		// Popups per setting; asked ones open only when accepted, and the page gets its answer either way
		String[] settings = {"BLOCK", "BLOCK_AND_SHOW_MSG", "ASK", "ASK", "OPEN_IN_NEW_TAB"};
		for (int i = 0; i < settings.length; i++) {
			String setting = settings[i];
			prefs().edit().putString("browserPopupHandling", setting).commit();
			WebView.WebViewTransport transport = opener.new WebViewTransport();
			// The handler records "answered" when the app sends the message back to the page.
			Message answer = Message.obtain(new Handler(m -> seen.add("answered")), 0, transport);
			boolean taken = shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, answer);
			if (setting.equals("ASK")) click(((AlertDialog) dialog()).getButton(i == 2 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE));
			ShadowLooper.idleMainLooper();
			seen.add(setting + " " + taken + " " + tabs.getTabCount() + " " + (transport.getWebView() == web()));
		}
		assertEquals("[BLOCK false 1 false, BLOCK_AND_SHOW_MSG false 1 false, answered, ASK true 1 false, answered, ASK true 2 true,"
				+ " answered, OPEN_IN_NEW_TAB true 3 true]", seen.subList(4, 12).toString());
		assertEquals(app.getString(R.string.browserViewContainerPopUpWindowOpened), ShadowToast.getTextOfLatestToast());

		Uri[][] chosen = new Uri[1][];
		// The chooser intent wraps the page's GET_CONTENT intent. The picked result is handed back
		// to the callback as a one-element Uri array.
		chrome().onShowFileChooser(web(), (ValueCallback<Uri[]>) uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
			@Override public int getMode() { return MODE_OPEN; }
			@Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
			@Override public boolean isCaptureEnabled() { return false; }
			@Override public CharSequence getTitle() { return "Pick"; }
			@Override public String getFilenameHint() { return null; }
			@Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
		});
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pics/1")));
		assertEquals("content://pics/1", chosen[0][0].toString());
	}

	/**
	 * Showing a custom view hides the toolbar, and back press calls the hide callback and brings
	 * the toolbar back.
	 */
	@Test
	public void pageControlsFullscreenFindDesktopClearDataToolbar() throws Exception {
		start();
		View toolbar = activity.findViewById(R.id.toolbarContainer);
		boolean[] hidden = {false};
		chrome().onShowCustomView(new View(activity), () -> hidden[0] = true);
		assertEquals(View.GONE, toolbar.getVisibility());
		activity.onBackPressed();
		assertTrue(hidden[0]);
		assertEquals(View.VISIBLE, toolbar.getVisibility());

		// Typing in the find overlay sends the word to the page, and the overlay shows the "1/2"
		// match count. Back press closes the overlay.
		popup(R.id.search);
		find(activity.findViewById(R.id.toolbarOverlay), EditText.class).setText("word");
		assertEquals("word", PageWebView.found);
		assertTrue(viewText(activity.findViewById(R.id.toolbarOverlay)).contains("1/2"));
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.toolbarOverlay).getVisibility());

		// Desktop mode swaps in the desktop user agent and reloads once. A second press restores
		// the original agent.
		String mobile = web().getSettings().getUserAgentString();
		popup(R.id.desktopMode);
		assertEquals(app.getString(R.string.browserUserAgentDesktopValue), web().getSettings().getUserAgentString());
		assertEquals(1, shadowOf(web()).getReloadInvocations());
		popup(R.id.desktopMode);
		assertEquals(mobile, web().getSettings().getUserAgentString());

		visit("https://seen.example/", "Seen");
		// GeolocationStore.cleared is a running count, so the test compares against its value
		// before the clear.
		int cleared = GeolocationStore.cleared;
		popup(R.id.clearData);
		assertTrue(DaoFactory.getHistoryDao().getAll().isEmpty());
		assertTrue(shadowOf(web()).wasClearCacheCalled());
		assertEquals(cleared + 1, GeolocationStore.cleared);
		assertEquals(app.getString(R.string.dataClearedMsg), ShadowToast.getTextOfLatestToast());

		// A drag up hides the toolbar, a drag down brings it back
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
		// Dragging up from 500 to 300 pushes the toolbar margin negative. Dragging down from 300
		// to 600 brings it back to 0.
		drag(500, 300);
		assertTrue(margins.topMargin < 0);
		drag(300, 600);
		assertEquals(0, margins.topMargin);

		// With clear-on-exit, leaving the app clears the browsing data
		prefs().edit().putBoolean("browserClearDataOnExit", true).commit();
		visit("https://later.example/", "Later");
		// With clear-on-exit on, stopping the activity empties history and clears geolocation a
		// second time.
		controller.pause().stop();
		assertTrue(DaoFactory.getHistoryDao().getAll().isEmpty());
		assertEquals(cleared + 2, GeolocationStore.cleared);
	}

	@Test
	public void mediaOnAPageReachesTheDownloadButtonSheetAndDialog() throws Exception {
		// The local server serves a 2048-byte clip, a 512-byte song and a master playlist with
		// 640x360 and 1280x720 variants.
		try (LocalServer server = new LocalServer()) {
			server.put("/clip.mp4", "video/mp4", new byte[2048]).put("/song.mp3", "audio/mpeg", new byte[512]).put("/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n"
					+ "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360\nlow.m3u8\n"
					+ "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nhigh.m3u8\n");
			start();
			visit(server.url("/page.html"), "Page");
			View button = activity.findViewById(R.id.downloadButton);
			// The clip comes from an intercepted request with a gesture, and the song from the
			// page script's audiosReady call. The playlist comes from a request without a gesture.
			// The blob: entry adds no row, so three entries result.
			client().shouldInterceptRequest(web(), request(server.url("/clip.mp4"), true));
			Object bridge = shadowOf(web()).getJavascriptInterface("AppJsInterface");
			bridge.getClass().getMethod("audiosReady", String.class).invoke(bridge, "[\"blob:x\",\"" + server.url("/song.mp3") + "\"]");
			client().shouldInterceptRequest(web(), request(server.url("/master.m3u8"), false));
			await("three downloads", () -> tabs.getCurrentTab().getDownloadEntryCount() == 3);
			assertEquals(View.VISIBLE, button.getVisibility());

			button.performClick();
			RecyclerView sheet = layout(find(dialog().getWindow().getDecorView(), RecyclerView.class));
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < sheet.getChildCount(); i++) rows.add(viewText(sheet.getChildAt(i)));
			// Header: the page; then recommended entries (request with a gesture, page script)
			assertEquals(server.url("/page.html") + " - 127.0.0.1|", rows.get(0));
			// 2048 bytes show as 2KB and 512 as 512B. The gesture request and the script entry
			// come first, marked Recommended, in either order.
			assertTrue(rows.toString(), rows.subList(1, 3).containsAll(Arrays.asList("song.mp3|Size: 512B|Recommended|", "clip.mp4|Size: 2KB|Recommended|")));
			assertEquals("master.m3u8|" + app.getString(R.string.browserViewContainerDownloadsM3U8File) + "||", rows.get(3));
			sheet.getChildAt(rows.indexOf("clip.mp4|Size: 2KB|Recommended|")).performClick();
			assertEquals("clip.mp4 " + server.url("/clip.mp4"), addDialog());

			button.performClick();
			// The playlist row opens a variant list. Item 1 begins with 720p, from the 1280x720
			// RESOLUTION, and choosing it starts the download service with high.m3u8.
			layout(sheet).getChildAt(3).performClick();
			AlertDialog variants = (AlertDialog) dialog();
			assertTrue(variants.getListView().getAdapter().getItem(1).toString().startsWith("720p"));
			pickItem(1);
			click(variants.getButton(AlertDialog.BUTTON_POSITIVE));
			assertEquals(server.url("/high.m3u8"), serviceStart().getStringExtra("URL_PARAM"));

			// A new page starts an empty list; with one entry and the dialog off, the button downloads at once
			client().onPageStarted(web(), server.url("/next.html"), null);
			assertEquals(View.GONE, button.getVisibility());
			prefs().edit().putBoolean("browserShowDownloadDialog", false).commit();
			client().shouldInterceptRequest(web(), request(server.url("/clip.mp4"), true));
			await("one download", () -> button.getVisibility() == View.VISIBLE);
			button.performClick();
			assertEquals(server.url("/clip.mp4"), serviceStart().getStringExtra("URL_PARAM"));
		}
	}

	@Test
	public void pageStartedDownloadTakesItsNameAndGoesToDialogOrService() throws Exception {
		start();
		DownloadListener page = shadowOf(web()).getDownloadListener();
		String url = "https://f.example/dir/movie.mp4?s=1";
		// Each pair holds a Content-Disposition header and the name expected. A quoted name keeps
		// its space, and ATTACHMENT with an unquoted name is accepted. A name containing ../ is
		// refused, and inline or missing headers fall back to the URL's last path segment without
		// its query.
		String[][] cases = {{"attachment; filename=\"my clip.mp4\"", "my clip.mp4"}, {"ATTACHMENT;filename=a.mp3", "a.mp3"},
				{"attachment; filename=\"../x.mp4\"", "movie.mp4"}, {"inline", "movie.mp4"}, {null, "movie.mp4"}};
		for (String[] c : cases) {
			page.onDownloadStart(url, "UA", c[0], "video/mp4", 1);
			assertEquals(c[0], c[1] + " " + url, addDialog());
			dialog().dismiss();
		}
		Dialog last = dialog();
		// A blob: download opens no new dialog, so the earlier dialog is still the current one.
		page.onDownloadStart("blob:https://f.example/1", "UA", "attachment; filename=b.mp4", "video/mp4", 1);
		assertSame(last, dialog());
		prefs().edit().putBoolean("browserShowDownloadDialog", false).commit();
		// With the dialog off, the service gets the URL and a file path in dir named from the
		// header.
		page.onDownloadStart(url, "UA", "attachment; filename=report.pdf", "application/pdf", 10);
		Intent start = serviceStart();
		assertEquals(url, start.getStringExtra("URL_PARAM"));
		assertEquals(new File(dir, "report.pdf").getAbsolutePath(), start.getStringExtra("FILEPATH_PARAM"));
	}

	// ---- helpers

	/** Long-presses the page on a hit of this type and clicks each menu item in turn; returns what each did. */
	private List<String> menu(int type, String extra) {
		// Clicking an item closes the menu, so each pass reopens it with a long press and clicks
		// the next item. The loop stops once the index reaches the item count. Effects are checked
		// in order: a chooser (share or watch), another intent (its action and data, or contact
		// extras), a new tab, a changed page, a changed clipboard, and otherwise the download
		// dialog. The new tab is closed and the old page reloaded so the next comparison starts
		// from the same state.
		shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		List<String> done = new ArrayList<>();
		for (int item = 0; ; item++) {
			int tabCount = tabs.getTabCount();
			String page = loaded(), clip = clip();
			assertTrue(shadowOf(web()).getOnLongClickListener().onLongClick(web()));
			ShadowLooper.idleMainLooper();
			ListView items = ((AlertDialog) dialog()).getListView();
			if (item >= items.getCount()) return done;
			items.performItemClick(null, item, item);
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
				Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
				done.add((Intent.ACTION_SEND.equals(inner.getAction()) ? "share " + inner.getStringExtra(Intent.EXTRA_TEXT) : "watch " + inner.getData()));
			} else if (started != null) {
				Bundle x = started.getExtras();
				done.add(started.getData() != null ? started.getAction().replace("android.intent.action.", "") + " " + started.getData()
						: "contact " + (x.containsKey("phone") ? "phone=" + x.getString("phone") : "email=" + x.getString("email")));
			} else if (tabs.getTabCount() > tabCount) {
				done.add("tab " + loaded());
				close(tabs.getCurrentTab());
			} else if (!loaded().equals(page)) {
				done.add("load " + loaded());
				tabs.loadUrl(page);
			} else if (clip() != null && !clip().equals(clip)) {
				done.add("clip " + clip());
			} else {
				done.add("download " + ((EditText) dialog().findViewById(R.id.filename)).getText());
				dialog().dismiss();
			}
		}
	}

	/** A one-finger vertical drag on the page. */
	private void drag(int fromY, int toY) {
		// All three events share one down time, 10 ms apart, at a fixed x of 100.
		long t = SystemClock.uptimeMillis();
		web().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		web().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, toY, 0));
		web().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	private void pickItem(int position) {
		ListView items = ((AlertDialog) dialog()).getListView();
		// The row view is built from the adapter and passed in, and the looper is idled so the
		// click's posted work runs before the caller reads the result.
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		ShadowLooper.idleMainLooper();
	}

	private Dialog filePicker() {
		// Idling first lets the fragment transaction commit, so the tag lookup finds the picker.
		ShadowLooper.idleMainLooper();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("filePickerDialog")).getDialog();
	}

	/**
	 * Returns the add-download dialog's file name and URL joined by a space, the form the tests
	 * compare against.
	 */
	private static String addDialog() {
		Dialog d = dialog();
		return ((EditText) d.findViewById(R.id.filename)).getText() + " " + ((EditText) d.findViewById(R.id.url)).getText();
	}
}
