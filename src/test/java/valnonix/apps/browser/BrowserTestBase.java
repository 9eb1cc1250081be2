package valnonix.apps.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import valnonix.apps.libcommon.app.ActivityTracker;
import valnonix.apps.libcommon.app.callbacks.ForegroundListener;
import valnonix.apps.libcommon.lifecycle.DelegatingLifecycleComponent;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.download.DownloadService;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.viewcontainer.UrlBrowserContainer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;

/**
 * Starts MasterActivity from the launcher intent, as the app starts, on a fresh database, with the browser
 * screen shown; helpers act as the user (URL bar, toolbar menu, popup items, dialogs) or as the page engine
 * (the WebView's own clients and listeners, which Robolectric's WebView never calls).
 */
public abstract class BrowserTestBase {
	protected Application app;
	protected ActivityController<MasterActivity> controller;
	protected MasterActivity activity;
	protected TabManager tabs;
	protected File dir;

	@Before
	public void freshProcessState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		flushDb();
		// DAOs and the database helper are process singletons: each test starts from an empty database
		for (String name : new String[]{"bookmarkDao", "historyDao", "extraDao", "configDao"}) setStatic(DaoFactory.class, name, null);
		setStatic(DbHelper.class, "instance", null);
		setStatic(DbHelper.class, "database", null);
		app.deleteDatabase("database.db");
		// The activity registry is process-wide too; this process's application gets a fresh one
		ActivityTracker.registry = new ActivityTracker.ActivityCallbackRegistry();
		app.registerActivityLifecycleCallbacks(ActivityTracker.registry);
		ActivityTracker.register((ForegroundListener) app);
		dir = Files.createTempDirectory("browser").toFile();
		SharedPreferences.Editor edit = prefs().edit().putBoolean("wasApplicationLaunched", true);
		for (String key : prefs().getAll().keySet()) if (key.startsWith("browser")) edit.remove(key);
		edit.commit();
		AppSettings.setDownloadDirectoryRoot(dir.getAbsolutePath());
	}

	@After
	public void finish() throws InterruptedException {
		if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
		flushDb();
	}

	protected void flushDb() throws InterruptedException {
		// Rows this test queued are written before the next test replaces the database
		CountDownLatch done = new CountDownLatch(1);
		DbWriteQueue.getInstance().enqueue(db -> done.countDown());
		done.await(10, TimeUnit.SECONDS);
	}

	protected static SharedPreferences prefs() {
		return MyApplication.getPreferences();
	}

	protected void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MasterActivity.class.getName());
		controller = Robolectric.buildActivity(MasterActivity.class, launcher).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		Object provider = get(activity, MasterActivity.class, "browserView");
		tabs = ((UrlBrowserContainer) get(provider, DelegatingLifecycleComponent.class, "delegate")).browser;
		while (shadowOf(app).getNextStartedService() != null) ; // the start-up DownloadService intent
	}

	protected WebView web() {
		return tabs.getCurrentTab().getWebView();
	}

	protected WebViewClient client() {
		return shadowOf(web()).getWebViewClient();
	}

	protected WebChromeClient chrome() {
		return shadowOf(web()).getWebChromeClient();
	}

	protected String loaded() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	/** The URL field the toolbar shows. */
	protected UrlEdit urlEdit() {
		return find(activity.getWindow().getDecorView(), UrlEdit.class);
	}

	/** Types text into the URL bar and presses enter. */
	protected void submit(String text) {
		UrlEdit edit = urlEdit();
		edit.setText(text);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ShadowLooper.idleMainLooper();
	}

	/** Opens the toolbar's more-actions popup and clicks the item with this id. */
	protected void popup(int id) {
		shadowOf(activity).clickMenuItem(R.id.moreActionsMenu);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A page event as the WebView reports it: started, visited, titled. */
	protected void visit(String url, String title) {
		tabs.loadUrl(url);
		client().onPageStarted(web(), url, null);
		client().doUpdateVisitedHistory(web(), url, false);
		chrome().onReceivedTitle(web(), title);
		ShadowLooper.idleMainLooper();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String dialogText(Dialog d) {
		return viewText(d.getWindow().getDecorView());
	}

	/** The texts shown in a view tree, each followed by '|'. */
	protected static String viewText(View v) {
		StringBuilder sb = new StringBuilder();
		text(v, sb);
		return sb.toString();
	}

	private static void text(View v, StringBuilder sb) {
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), sb);
	}

	protected String clip() {
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
	}

	/** The next start intent addressed to DownloadService, or null. */
	protected Intent serviceStart() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (DownloadService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra("URL_PARAM")) return i;
		}
		return null;
	}

	/** Clicks a view whose listener may run from the main looper (dialog buttons). */
	protected static void click(View v) {
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	protected android.support.v7.widget.Toolbar toolbar() {
		return (android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar);
	}

	/** Lays a list out so its rows exist, as the screen would. */
	protected static RecyclerView layout(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 3000);
		return list;
	}

	protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	protected static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.getParent() != null) return type.cast(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	protected static Object get(Object o, Class<?> c, String name) throws Exception {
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
