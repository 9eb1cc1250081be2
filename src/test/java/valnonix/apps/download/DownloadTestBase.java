package valnonix.apps.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import valnonix.apps.testutil.LocalServer;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.data.store.DownloadStore;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.download.DownloadService;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;

/**
 * Shared set-up of the download tests: a fresh download store and database, the download folder in a temp
 * folder (AppSettings), downloads allowed on any network, a LocalServer, and the DownloadService built by
 * Robolectric; {@link #deliver()} hands the service the start intents the app sent, as the system would.
 */
public abstract class DownloadTestBase {
	protected Application app;
	protected File dir;
	protected LocalServer server;
	protected DownloadService service;
	/** The actions of the start intents handed to the service, in order. */
	protected final List<String> delivered = new ArrayList<>();
	private int startId;

	@Before
	public void setUpDownloads() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Granted up front; these tests do not go through the permission request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The DAOs and the database helper are process singletons: start each test from an empty store
		for (String name : new String[]{"downloadStore", "downloadPartsManager", "downloadFilesStore"}) setStatic(DaoFactory.class, name, null);
		// The helper and its open database are dropped too, so the deleted file below is not kept
		// open.
		setStatic(DbHelper.class, "instance", null);
		setStatic(DbHelper.class, "database", null);
		app.deleteDatabase("database.db");
		// A new temp folder for each test, so files from earlier tests never collide.
		dir = Files.createTempDirectory("dl").toFile();
		AppSettings.setDownloadDirectoryRoot(dir.getAbsolutePath());
		// 1,000,000 available blocks is ample space, unlike the 10 in httpErrorCodes.
		ShadowStatFs.registerStats(dir, 1000000, 1000000, 1000000);
		// Not the first launch: MasterActivity sets the download limits for the device only on that one
		prefs().edit().putBoolean("wasApplicationLaunched", true).putString("downloadInterface", "ANY").putString("downloadMaxActiveDownloads", "2")
				.putString("downloadMaxConnections", "4").putString("downloadBatteryThreshold", "15")
				.putBoolean("downloadShowProgressNotification", true).putBoolean("downloadShowFinishNotification", true)
				.putBoolean("downloadShowErrorNotification", true).commit();
		server = new LocalServer();
		// Only built and created; start intents reach it through deliver().
		service = Robolectric.buildService(DownloadService.class).create().get();
	}

	@After
	public void tearDownDownloads() throws Exception {
		// Let the writer thread finish this test's rows before the next test replaces the database
		DbWriteQueue queue = DbWriteQueue.getInstance();
		// Waits at most 200 × 10 ms = 2 s for the queue to drain. The extra 50 ms covers a write
		// already taken off the queue but still running.
		for (int i = 0; i < 200 && !queue.queue.isEmpty(); i++) Thread.sleep(10);
		Thread.sleep(50);
		try {
			service.onDestroy();
		} catch (IllegalArgumentException alreadyDestroyed) {
			// a test destroyed it as the system would after stopSelf
		}
		server.close();
	}

	protected static SharedPreferences prefs() {
		return MyApplication.getPreferences();
	}

	/** A new process: the download DAOs load again from the database, and a new DownloadService is built. */
	protected void restartProcess() throws Exception {
		DbWriteQueue queue = DbWriteQueue.getInstance();
		// Waits up to 500 × 10 ms = 5 s plus 100 ms, so every queued row is in the database before
		// the DAOs load from it.
		for (int i = 0; i < 500 && !queue.queue.isEmpty(); i++) Thread.sleep(10);
		Thread.sleep(100);
		// Unlike setup, DbHelper and the database file are kept, so the stored rows survive the
		// restart.
		for (String name : new String[]{"downloadStore", "downloadPartsManager", "downloadFilesStore"}) setStatic(DaoFactory.class, name, null);
		service = Robolectric.buildService(DownloadService.class).create().get();
	}

	protected MasterActivity downloadsScreen() {
		// The extra opens MasterActivity on its download view.
		Intent intent = new Intent(app, MasterActivity.class).putExtra("APP_START_VIEW", "SHOW_DOWNLOAD_VIEW_PARAM");
		MasterActivity activity = Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
		// Runs work posted during setup, so the screen is bound before it is returned.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	protected static AlertDialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("dialog shown", d != null && d.isShowing());
		return (AlertDialog) d;
	}

	/** What the system hands a job service when it runs job jobId. */
	protected static JobParameters jobParameters(int jobId) {
		// Only jobId carries a value; everything else is null, 0 or false.
		return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
	}

	/** Hands every start intent addressed to DownloadService to its onStartCommand; returns how many. */
	protected int deliver() {
		int n = 0;
		Intent intent;
		// Every queued start intent is taken off the queue, including those for other services;
		// only DownloadService's are handed on.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
				delivered.add(intent.getAction());
				// startId keeps growing across the whole test, as the system's does.
				service.onStartCommand(intent, 0, ++startId);
				n++;
			}
		}
		ShadowLooper.idleMainLooper();
		return n;
	}

	/** Delivers start intents and runs the main looper until the condition holds. */
	protected void await(String what, BooleanSupplier condition) throws InterruptedException {
		// 40 s of wall-clock time.
		long end = System.currentTimeMillis() + 40000;
		while (true) {
			// Delivers before each check, so intents sent since the last pass are handled first.
			deliver();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what + "; downloads: " + describe(), System.currentTimeMillis() < end);
			Thread.sleep(20);
			// The app's clock (SystemClock) moves with the main looper's
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Sends a request about a stored download to the service, as the list's actions do. */
	protected static void request(String action, long id) {
		DownloadController controller = new DownloadController();
		controller.startService(controller.buildDownloadIntent(action, id));
	}

	private String describe() {
		StringBuilder b = new StringBuilder("delivered " + delivered + "; ");
		for (DownloadItem d : store().getAllDownloads())
			b.append(d.key).append(" state ").append(d.state).append(" error ").append(d.errorCode).append(" at ").append(d.downloaded).append("/").append(d.totalBytes).append("; ");
		return b.toString();
	}

	protected static DownloadStore store() {
		return DaoFactory.getDownloadStore();
	}

	/** The stored download whose URL is url, or null. */
	protected static DownloadItem item(String url) {
		// Returns the first row with that URL. It is null once the row is gone, which is how a
		// finished download shows.
		for (DownloadItem d : store().getAllDownloads()) if (d.url.equals(url)) return d;
		return null;
	}

	protected static boolean inState(String url, int state) {
		DownloadItem d = item(url);
		return d != null && d.state == state;
	}

	protected static byte[] bytes(int size, int seed) {
		byte[] b = new byte[size];
		// i * 31 repeats every 256 bytes, and (i >> 10) adds 1 for each KiB: byte 0 is seed while
		// byte 1024 is seed + 1 (31,744 is a multiple of 256). A block written at the wrong offset
		// then shows up as a mismatch, and the seed keeps files apart.
		for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + seed + (i >> 10));
		return b;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField reaches private fields; a renamed field fails here with
		// NoSuchFieldException.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
