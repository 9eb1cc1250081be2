package valnonix.apps.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.newapp.NewAppNotifier;
import valnonix.apps.testutil.LocalServer;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.activity.SettingsActivity;
import valnonix.apps.vd.activity.TutorialActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.data.store.HistoryDao;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadService;
import valnonix.apps.vd.model.FileItem;
import valnonix.apps.vd.notification.NewVersionNotifier;

/**
 * The app-shell jobs from their starts. Each test names its own instrumented package, which gives it a sandbox of
 * its own: the app keeps process-wide statics (AppGlobals, the lifecycle registry, AppSettings), and only a fresh
 * sandbox starts them the way a new process does.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

	/**
	 * Builds the main screen as the launcher does. The new-version check is first marked as just made, so the screen
	 * does not call the host the code names (the new-version test points the check at a local server).
	 */
	static ActivityController<MasterActivity> launchMain(Intent intent) {
		// Recording the throttle marks the check as just made, so building the screen skips the
		// network call.
		new NewVersionNotifier(RuntimeEnvironment.getApplication()).throttle.record();
		return Robolectric.buildActivity(MasterActivity.class, intent).setup();
	}

	static List<String> startedServices(MyApplication app) {
		List<String> actions = new ArrayList<>();
		// Each call removes the intent it returns. The loop drains the queue, so the next call
		// sees only services started after this one.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			// Every service start is expected to target DownloadService. Any other target fails
			// the test here.
			assertEquals(DownloadService.class.getName(), i.getComponent().getClassName());
			actions.add(i.getAction());
		}
		return actions;
	}

	/** Runs frames for a second, so the drawer's slide ends (its ViewDragHelper moves only when the layout draws). */
	static void settle(View root) {
		// A 1x1 bitmap is enough, because drawing is needed only to drive the drag helper and the
		// pixels are never read.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// 20 frames of 50 ms each make one second of simulated time.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			root.getRootView().draw(canvas);
		}
	}

	/** The settings row (stand-in preference list) whose title is the given text, or null. */
	static View row(View root, String title) {
		if (root instanceof TextView && title.contentEquals(((TextView) root).getText())) {
			// The title TextView sits two levels below the clickable row, so this depends on that
			// layout depth.
			return (View) root.getParent().getParent();
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = row(((ViewGroup) root).getChildAt(i), title);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Opens a list preference's dialog and picks an entry. */
	static void choose(View root, String title, int index) {
		row(root, title).performClick();
		// The list preference opens a framework dialog, not a support-library one, hence this
		// cast.
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	static <T extends View> T find(View root, Class<T> type) {
		// The search is depth-first and includes the root itself. It returns the first match in
		// child order.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static List<String> slideTitles(TutorialActivity tutorial) {
		List<String> titles = new ArrayList<>();
		for (Fragment slide : tutorial.getSlides()) {
			// Each slide's "title" argument holds a string resource id.
			titles.add(tutorial.getString(slide.getArguments().getInt("title")));
		}
		return titles;
	}

	static int interstitialRequests() {
		// Requests are counted by log lines under this tag, so this relies on each request logging
		// exactly once.
		return ShadowLog.getLogsForTag("VD_AdMobInterstitialAd").size();
	}

	static List<String> drawerTexts(MasterActivity activity) {
		ListView list = activity.findViewById(R.id.leftDrawerList);
		List<String> texts = new ArrayList<>();
		// The adapter's items are the row views themselves.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) ((View) list.getAdapter().getItem(i)).findViewById(R.id.text)).getText().toString());
		}
		return texts;
	}

	/** MyApplication.onCreate from the manifest, then the app going to the background and back. */
	@Test
	@Config(instrumentedPackages = "shell.j1")
	public void processStart() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertSame(app, AppGlobals.application);
		assertSame(app, MyApplication.getInstance());
		// Process start sends exactly one action.
		assertEquals(List.of(DownloadActions.ACTION_DOWNLOAD_ON_APPLICATION_START), startedServices(app));

		ActivityController<MasterActivity> controller = launchMain(null);
		assertTrue(app.isInForeground());
		// contains() is used because other starts may be queued with the enter-foreground action.
		assertTrue(startedServices(app).contains(DownloadActions.ACTION_DOWNLOAD_ON_APPLICATION_ENTER_FOREGROUND));

		controller.pause().stop();
		assertFalse(app.isInForeground());
		// Going to the background sends nothing to the service.
		assertTrue(startedServices(app).isEmpty());

		controller.restart().resume();
		assertTrue(app.isInForeground());
		// Returning to the foreground sends exactly one action.
		assertEquals(List.of(DownloadActions.ACTION_DOWNLOAD_ON_APPLICATION_ENTER_FOREGROUND), startedServices(app));
	}

	/** the launcher opens the main screen; drawer entries, footer, start-view extra, new intent and back. */
	@Test
	@Config(instrumentedPackages = "shell.j2")
	public void mainScreen() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		ActivityController<MasterActivity> controller = launchMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		MasterActivity activity = controller.get();
		DrawerLayout drawer = activity.findViewById(R.id.menuDrawer);
		View left = activity.findViewById(R.id.leftMenuDrawer);
		View content = activity.findViewById(R.id.contentFrame);
		// first launch: drawer open, download defaults for this (low-memory) device
		assertTrue(drawer.isDrawerOpen(left));
		assertEquals(1, AppSettings.getMaxActiveDownloads());
		assertEquals(8, AppSettings.getMaxConnections());
		// The first-launch flag is cleared during the first launch itself.
		assertFalse(AppSettings.isFirstLaunch());
		assertEquals(List.of("Browser", "Files", "Downloads", "Our video app", "Our torrent app"), drawerTexts(activity));
		assertNotNull(content.findViewById(R.id.browserViewContainer));

		ListView list = activity.findViewById(R.id.leftDrawerList);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		settle(drawer);
		assertNotNull(content.findViewById(R.id.fileListContainer));
		assertFalse(drawer.isDrawerOpen(left));
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		settle(drawer);
		assertNotNull(content.findViewById(R.id.downloadList));
		// The downloads screen replaces the files screen rather than stacking on top of it.
		assertNull(content.findViewById(R.id.fileListContainer));
		// Entry 3 opens the store instead of a content screen.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertTrue(store.getDataString(), store.getDataString().startsWith("https://play.google.com/store/apps/details?id=valnonix.apps.instavd"));

		activity.findViewById(R.id.leftDrawerShareFooterItem).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text ends with a newline followed by the app's store link.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://play.google.com/store/apps/details?id=valnonix.apps.vd"));
		activity.findViewById(R.id.leftDrawerTutorialFooterItem).performClick();
		Intent tutorial = shadowOf(activity).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		activity.findViewById(R.id.leftDrawerSettingsFooterItem).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// a notification's start view, delivered to the running activity
		activity.onNewIntent(new Intent().putExtra("APP_START_VIEW", "SHOW_FILE_VIEW_PARAM"));
		assertNotNull(content.findViewById(R.id.fileListContainer));
		activity.onNewIntent(new Intent().putExtra("APP_START_VIEW", "SHOW_BROWSER_VIEW_PARAM"));
		assertNotNull(content.findViewById(R.id.browserViewContainer));
		// turning the device keeps the screen and its page (the manifest hands the change to the activity)
		WebView page = find(content, WebView.class);
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		// The same instance means the activity was not recreated.
		assertSame(activity, controller.get());
		assertSame(page, find(content, WebView.class));

		// back: the browser has nothing to go back to, so the drawer opens; back again closes it
		activity.onBackPressed();
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(left));
		activity.onBackPressed();
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(left));

		activity.findViewById(R.id.leftDrawerQuitFooterItem).performClick();
		assertTrue(activity.isFinishing());
		// Quitting finishes the activity while the app still reports itself as visible.
		assertTrue(app.isVisible());

		// a second launch with a start view opens the downloads screen, with the drawer closed; an installed app
		// loses its in-house entry
		PackageInfo ivd = new PackageInfo();
		ivd.packageName = "valnonix.apps.instavd";
		ivd.applicationInfo = new ApplicationInfo();
		ivd.applicationInfo.packageName = ivd.packageName;
		// Once this package is installed, its in-house drawer entry disappears.
		shadowOf(app.getPackageManager()).installPackage(ivd);
		MasterActivity second = launchMain(new Intent().putExtra("APP_START_VIEW", "SHOW_DOWNLOAD_VIEW_PARAM")).get();
		assertNotNull(second.findViewById(R.id.contentFrame).findViewById(R.id.downloadList));
		assertFalse(((DrawerLayout) second.findViewById(R.id.menuDrawer)).isDrawerOpen(second.findViewById(R.id.leftMenuDrawer)));
		assertEquals(List.of("Browser", "Files", "Downloads", "Our torrent app"), drawerTexts(second));
	}

	/** Settings from the drawer footer; each preference the app listens to takes effect. */
	@Test
	@Config(instrumentedPackages = "shell.j25")
	public void settingsScreen() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		ActivityController<MasterActivity> master = launchMain(null);
		master.get().findViewById(R.id.leftDrawerSettingsFooterItem).performClick();
		Intent intent = shadowOf(master.get()).getNextStartedActivity();
		HistoryDao history = DaoFactory.getHistoryDao();
		// Two history entries make the clearing by "History size: Off" observable.
		history.add(new FileItem("a", "http://127.0.0.1/a"));
		history.add(new FileItem("b", "http://127.0.0.1/b"));
		master.pause().stop();
		// Stopping the main screen saved its tabs, so turning "Keep tabs" off has something to
		// clear.
		assertTrue(DaoFactory.getTabStore().hasTabs());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		settle(settings.findViewById(android.R.id.content));
		// Drains the starts made so far, so the assertion below sees only those caused by the
		// preferences.
		startedServices(app);
		View frame = settings.findViewById(valnonix.apps.libcommon.R.id.settingsContentFrame);
		for (String title : new String[]{"History size", "Download folder", "Notifications", "PIN lock", "Privacy"}) {
			assertNotNull(title, row(frame, title));
		}

		choose(frame, "History size", 0); // Off
		assertEquals(0, AppSettings.getHistorySize());
		assertTrue(history.getAll().isEmpty());
		row(frame, "Keep tabs").performClick();
		assertFalse(AppSettings.isSaveTabs());
		// Turning "Keep tabs" off also deletes the stored tabs.
		assertFalse(DaoFactory.getTabStore().hasTabs());
		choose(frame, "Pause downloads when battery is below", 5); // 30%
		choose(frame, "Download over", 1); // any network
		// Each preference sends one action, in the order changed. The history and tab changes send
		// none.
		assertEquals(List.of(DownloadActions.ACTION_DOWNLOAD_BATTERY_NEW_SETTINGS_IND,
				DownloadActions.ACTION_DOWNLOAD_CONNECTIVITY_NEW_SETTINGS_IND), startedServices(app));
		choose(frame, "Browser identity", 1); // desktop
		// The user agent takes effect when the main screen resumes.
		master.restart().resume();
		WebView page = find(master.get().findViewById(R.id.contentFrame), WebView.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.browserUserAgentDesktopValue),
				page.getSettings().getUserAgentString());

		// a sub-screen: the notification settings, each sent to the download service
		row(frame, "Notifications").performClick();
		settle(frame);
		// The sub-screen replaces the frame's content, so the frame is looked up again.
		frame = settings.findViewById(valnonix.apps.libcommon.R.id.settingsContentFrame);
		assertNull(row(frame, "History size"));
		row(frame, "Show progress").performClick();
		row(frame, "Notify when finished").performClick();
		// Each toggle sends one notifications action.
		assertEquals(List.of(DownloadActions.ACTION_DOWNLOAD_NOTIFICATIONS_NEW_SETTINGS_IND,
				DownloadActions.ACTION_DOWNLOAD_NOTIFICATIONS_NEW_SETTINGS_IND), startedServices(app));
	}

	/** the tutorial from the browser's tutorial button: slides in order, the storage slide only without the permission. */
	@Test
	@Config(instrumentedPackages = "shell.j26")
	public void tutorial() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		MasterActivity main = launchMain(null).get();
		View button = main.findViewById(R.id.tutorialButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// The button hides as soon as it is pressed.
		assertEquals(View.GONE, button.getVisibility());
		Intent intent = shadowOf(main).getNextStartedActivity();
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		assertEquals(List.of("Welcome", "Open a page", "Play the video", "Tap download", "Pick a file", "Find your files",
				"Storage access", "All set"), slideTitles(tutorial)); // one volume here, so no SD-card slide
		View next = tutorial.findViewById(com.github.paolorotolo.appintro.R.id.next);
		// Seven clicks move from slide 0 to slide 7, the last of the eight.
		for (int i = 1; i <= 7; i++) {
			next.performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(i, tutorial.getPager().getCurrentItem());
		}
		// leaving the storage slide asked for the permission
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(tutorial).getLastRequestedPermission().requestedPermissions);
		tutorial.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
		assertTrue(tutorial.isFinishing());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Same intent as before. With the permission granted, the storage slide is left out.
		tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		assertFalse(slideTitles(tutorial).contains("Storage access"));
		tutorial.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
		assertTrue(tutorial.isFinishing());
		assertEquals(View.GONE, launchMain(null).get().findViewById(R.id.tutorialButton).getVisibility()); // dismissed for good
	}

	/** ads with the no-fill AdMob stand-in: the interstitial chain asks both layers; list ad rows fall back to in-house banners. */
	@Test
	@Config(instrumentedPackages = "shell.j27")
	public void adsFallBack() {
		ActivityController<MasterActivity> controller = launchMain(null);
		MasterActivity activity = controller.get();
		settle(activity.findViewById(R.id.menuDrawer));
		// onStart asked layer 1, its no fill moved the chain to the fill layer, which was asked too
		assertEquals(2, interstitialRequests());

		ListView list = activity.findViewById(R.id.leftDrawerList);
		View content = activity.findViewById(R.id.contentFrame);
		for (int entry : new int[]{2, 1}) { // Downloads, then Files: each empty list ends with one ad row
			list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
			settle(content);
			RecyclerView rows = find(content, RecyclerView.class);
			ViewGroup frame = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.adContainerAdFrame);
			// Exactly one banner view fills the ad frame.
			assertEquals(1, frame.getChildCount());
			TextView headline = find(frame.getChildAt(0), TextView.class);
			assertTrue(headline.getText().toString(), List.of("Our video app", "Our torrent app").contains(headline.getText().toString()));
			frame.getChildAt(0).performClick();
			assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/details?id=valnonix.apps."));
		}
		assertEquals(2, interstitialRequests()); // navigation shows only a loaded interstitial; none was

		// a new main screen after the old one is gone asks again
		controller.pause().stop().destroy();
		launchMain(null);
		settle(activity.findViewById(R.id.menuDrawer));
		// Four requests: the earlier 2 plus 2 from the new screen's chain.
		assertEquals(4, interstitialRequests());
	}

	/** the new-version check against a local server, its drawer entry and one-time dialog; Rate us; Share. */
	@Test
	@Config(instrumentedPackages = "shell.j28")
	public void newVersionRateUsShare() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		try (LocalServer server = new LocalServer()) {
			// The URL after the space is the one the dialog opens and Share sends.
			server.put("/notification/new_version_vd", "text/plain", "deadbeef https://127.0.0.1/vd2\n");
			NewAppNotifier notifier = new NewAppNotifier(app, server.url("/notification/new_version_vd"));
			// Runs the fetch on the app's background executor and waits up to 10 s, so its result
			// is in place before the main screen is built.
			new NewAppNotifier.FetchNewAppUrlTask(notifier.prefs, notifier.checkUrl)
					.executeOnExecutor(BackgroundExecutors.asyncTaskExecutor).get(10, TimeUnit.SECONDS);
			// Delivers the task's main-thread completion.
			ShadowLooper.idleMainLooper();
			// Exactly one request reached the server.
			assertEquals(1, server.hits("/notification/new_version_vd"));
		}
		MasterActivity activity = launchMain(null).get();
		// The new-version entry takes drawer position 3.
		assertEquals("New app version", drawerTexts(activity).get(3));
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("https://127.0.0.1/vd2", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.leftDrawerShareFooterItem).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://127.0.0.1/vd2"));
		launchMain(null);
		// An unchanged latest dialog means the second launch showed none.
		assertSame(dialog, ShadowDialog.getLatestDialog()); // shown once only

		// Rate us: after five finished downloads, the download service's positive actions
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		for (int id = 1; id <= 5; id++) {
			// This check runs before the fifth finish, so four finished downloads must not show
			// "Rate us".
			if (id == 5) assertFalse(drawerTexts(launchMain(null).get()).contains("Rate us")); // four are not enough
			service.onStartCommand(new Intent(DownloadActions.ACTION_DOWNLOAD_INTERNAL_FINISHED_IND, null, app, DownloadService.class)
					.putExtra("DOWNLOAD_PARAM", new DownloadItem(id, 8, 0, app.getCacheDir() + "/f" + id, "f" + id, 1, 1)), 0, id);
		}
		activity = launchMain(null).get();
		int rateUs = drawerTexts(activity).indexOf("Rate us");
		ListView list = activity.findViewById(R.id.leftDrawerList);
		list.performItemClick(list.getAdapter().getView(rateUs, null, list), rateUs, rateUs);
		assertEquals("market://details?id=valnonix.apps.vd", shadowOf(activity).getNextStartedActivity().getDataString());
		// Once "Rate us" has been used, the entry no longer appears.
		assertFalse(drawerTexts(launchMain(null).get()).contains("Rate us"));
	}
}
