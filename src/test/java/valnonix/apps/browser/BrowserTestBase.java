package valnonix.apps.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import valnonix.apps.libcommon.app.ActivityTracker;
import valnonix.apps.libcommon.app.callbacks.ForegroundListener;
import valnonix.apps.libcommon.lifecycle.DelegatingLifecycleComponent;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.database.*;
import valnonix.apps.vd.download.DownloadService;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.viewcontainer.UrlBrowserContainer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.*;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;

/**
 * Starts MasterActivity from the launcher intent on a fresh database. Helpers act as the user (URL bar, menus,
 * dialogs) or as the page engine, whose calls into the app's clients Robolectric's WebView never makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowserTestBase.PageWebView.class, BrowserTestBase.GeolocationStore.class, BrowserTestBase.FileChooserResult.class})
public abstract class BrowserTestBase {
	protected Application app;
	protected ActivityController<MasterActivity> controller;
	protected MasterActivity activity;
	protected TabManager tabs;
	protected File dir;

	/** The engine's answers Robolectric lacks: the link under a long press, find-in-page matches. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		/**
		 * Static so tests can set them without reaching the shadow instance.
		 */
		static Bundle href = new Bundle();
		static String found;
		private WebView.FindListener findListener;

		/**
		 * The link data a test put into href is copied into the app's message, which then goes to
		 * its handler.
		 */
		@Implementation protected void requestFocusNodeHref(Message msg) { msg.getData().putAll(href); msg.sendToTarget(); }
		@Implementation protected void setFindListener(WebView.FindListener listener) { findListener = listener; }
		/**
		 * Answers at once with two matches, the first active, and the search done. A listener must
		 * already be set, as the app does before searching.
		 */
		@Implementation protected void findAllAsync(String query) { found = query; findListener.onFindResultReceived(0, 2, true); }
	}

	/** The engine's store of geolocation grants. */
	@Implements(GeolocationPermissions.class)
	public static class GeolocationStore {
		static int cleared;

		/**
		 * ReflectionHelpers calls the constructor whatever its access, so every call returns a new
		 * instance.
		 */
		@Implementation protected static GeolocationPermissions getInstance() { return ReflectionHelpers.callConstructor(GeolocationPermissions.class); }
		/**
		 * Counts calls so a test can check that grants were cleared.
		 */
		@Implementation protected void clearAll() { cleared++; }
	}

	/** The engine's reading of a file chooser's result. */
	@Implements(WebChromeClient.FileChooserParams.class)
	public static class FileChooserResult {
		/**
		 * RESULT_OK yields the one URI the intent carries. Any other code reads as cancelled
		 * (null).
		 */
		@Implementation protected static Uri[] parseResult(int code, Intent data) { return code == Activity.RESULT_OK ? new Uri[]{data.getData()} : null; }
	}

	@Before
	public void freshProcessState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Writes queued by the previous test finish first, so none reach the database after it is
		// dropped and recreated below.
		flushDb();
		// DAOs, the database helper and the activity registry are process singletons: each test starts afresh
		for (String name : new String[]{"bookmarkDao", "historyDao", "tabStore", "downloadStore"}) setStatic(DaoFactory.class, name, null);
		setStatic(DbHelper.class, "instance", null);
		setStatic(DbHelper.class, "database", null);
		// With the helper's instance and database cleared, the next open creates the file anew.
		app.deleteDatabase("database.db");
		ActivityTracker.registry = new ActivityTracker.ActivityCallbackRegistry();
		app.registerActivityLifecycleCallbacks(ActivityTracker.registry);
		// The cast holds only while the application implements ForegroundListener; otherwise it
		// throws ClassCastException.
		ActivityTracker.register((ForegroundListener) app);
		dir = Files.createTempDirectory("browser").toFile();
		SharedPreferences.Editor edit = prefs().edit().putBoolean("wasApplicationLaunched", true);
		// Only settings whose keys start with "browser" go back to defaults. Everything else,
		// including the launched flag above, stays. One editor and commit() write all of it before
		// the test runs.
		for (String key : prefs().getAll().keySet()) if (key.startsWith("browser")) edit.remove(key);
		edit.commit();
		AppSettings.setDownloadDirectoryRoot(dir.getAbsolutePath());
	}

	@After
	public void finish() throws InterruptedException {
		// Skipped when the test never called start() or already destroyed the activity itself.
		if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
		flushDb();
	}

	/** Waits until the rows queued so far are written. */
	protected void flushDb() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// Relies on the queue running jobs in order: this one counts down only after every row
		// queued before it. After 10 seconds the wait returns without failing.
		DbWriteQueue.getInstance().enqueue(db -> done.countDown());
		done.await(10, TimeUnit.SECONDS);
	}

	protected static SharedPreferences prefs() {
		return MyApplication.getPreferences();
	}

	protected void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MasterActivity.class.getName());
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(MasterActivity.class, launcher).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		Object provider = get(activity, MasterActivity.class, "browserView");
		// The activity keeps the container wrapped in a DelegatingLifecycleComponent. Both fields
		// are private, so reflection reads each from the class that declares it.
		tabs = ((UrlBrowserContainer) get(provider, DelegatingLifecycleComponent.class, "delegate")).browser;
		while (shadowOf(app).getNextStartedService() != null) ; // the DownloadService start of app start
	}

	protected WebView web() { return tabs.getCurrentTab().getWebView(); }
	protected WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
	protected WebChromeClient chrome() { return shadowOf(web()).getWebChromeClient(); }
	protected String loaded() { return shadowOf(web()).getLastLoadedUrl(); }
	// The first UrlEdit in the decor view, depth first.
	protected UrlEdit urlEdit() { return find(activity.getWindow().getDecorView(), UrlEdit.class); }
	protected static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

	/** Types text into the URL bar and presses enter. */
	protected void submit(String text) {
		urlEdit().setText(text);
		// Only the key-down event is sent.
		urlEdit().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ShadowLooper.idleMainLooper();
	}

	/** Opens the toolbar's more-actions popup and clicks the item with this id. */
	protected void popup(int id) {
		shadowOf(activity).clickMenuItem(R.id.moreActionsMenu);
		click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id));
	}

	/** A page as the WebView reports it: started, visited, titled. */
	protected void visit(String url, String title) {
		tabs.loadUrl(url);
		client().onPageStarted(web(), url, null);
		client().doUpdateVisitedHistory(web(), url, false);
		// Same order as a real load: start, history entry, title. Idling then runs what those
		// calls posted.
		chrome().onReceivedTitle(web(), title);
		ShadowLooper.idleMainLooper();
	}

	/** A request the page makes, with or without a user gesture behind it. */
	protected static WebResourceRequest request(String url, boolean gesture) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			// Every request claims a subframe. Only hasGesture varies between calls.
			@Override public boolean isForMainFrame() { return false; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return gesture; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		};
	}

	/** Clicks a tab's close button in the tab strip. */
	protected static void close(BrowserTab tab) {
		ViewGroup view = (ViewGroup) tab.getView();
		// The close button is taken to be the tab view's last child.
		view.getChildAt(view.getChildCount() - 1).performClick();
	}

	/** Clicks a view whose listener may run from the main looper. */
	protected static void click(View v) {
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The texts shown in a view tree, each followed by '|'. */
	protected static String viewText(View v) {
		StringBuilder sb = new StringBuilder();
		// Parent before children: a title above a URL gives "Title|URL|".
		for (View c : all(v)) if (c instanceof TextView) sb.append(((TextView) c).getText()).append('|');
		return sb.toString();
	}

	protected String clip() {
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
	}

	/** The next download start sent to DownloadService, or null. */
	protected Intent serviceStart() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// Every started service before the match is consumed, so a second call sees only later
			// starts. DownloadService starts without URL_PARAM are skipped.
			if (DownloadService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra("URL_PARAM")) return i;
		}
		return null;
	}

	/** Lays a list out so its rows exist, as the screen would. */
	protected static RecyclerView layout(RecyclerView list) {
		// Exactly 1000 × 3000 px. Rows beyond that height are not laid out and not found.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 3000);
		return list;
	}

	protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// Polls every 20 ms for up to 15 s. The main looper is idled each time so that
			// main-thread callbacks of background work run.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	protected static List<View> all(View v) {
		List<View> out = new ArrayList<>();
		out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	protected static <T extends View> T find(View root, Class<T> type) {
		// Depth first, the root itself included; null when nothing matches.
		for (View v : all(root)) if (type.isInstance(v)) return type.cast(v);
		return null;
	}

	protected static Object get(Object o, Class<?> c, String name) throws Exception {
		// getDeclaredField sees only fields declared in c itself, not inherited ones. That is why
		// the class is passed apart from the object.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
