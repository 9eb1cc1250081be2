package valnonix.apps.pinlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.libcommon.pinlock.internal.views.KeyboardView;
import valnonix.apps.testutil.LocalServer;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.ExternalDownloadActivity;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.activity.PinEnterActivity;
import valnonix.apps.vd.activity.SettingsActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.download.DownloadService;

/**
 * The pin-lock features, driven from the settings screen as a user does. Each test has its own sandbox
 * (a distinct instrumentedPackages) so the app's once-per-process statics start fresh; instrumenting
 * the lock's package also puts its clock (System.currentTimeMillis) on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PinlockJobsTest {

	/** Create/confirm, unlock after the timeout, change, recovery question + forgot, external let through. */
	@Test
	@Config(instrumentedPackages = "valnonix.apps.libcommon.pinlock")
	public void pinCreateUnlockChangeRecover() {
		// The tests share one settings screen. Its later clicks on the same row turn the lock off
		// again.
		ActivityController<SettingsActivity> settings = pinLockSettings();
		clickRow(settings.get(), "Use PIN lock");

		// create asks twice; a different second entry is refused and creation starts over
		Intent create = startedForResult(settings.get());
		ActivityController<PinEnterActivity> pin = Robolectric.buildActivity(PinEnterActivity.class, create).setup();
		assertEquals("Create a PIN", step(pin));
		type(pin, "12349"); // a fifth tap before the submit is ignored
		assertEquals("Confirm your PIN", step(pin));
		type(pin, "5678");
		assertEquals("Create a PIN", step(pin));
		type(pin, "1234");
		type(pin, "1234");
		assertTrue(pin.get().isFinishing());
		// The hash of the new PIN is in place as soon as the PIN screen finishes.
		assertTrue(PinLockManager.current.checkPasscode("1234"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(pin.get()).getAll().containsValue("1234")); // kept hashed
		close(pin);
		// The PIN screen's result has to be handed to settings by hand; only then does settings
		// turn the lock on and show its tip.
		shadowOf(settings.get()).receiveResult(create, Activity.RESULT_OK, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the first-enable tip

		// back within the timeout (10 s default): no PIN; after it the PIN screen comes first; only the right PIN opens
		assertNull(away(settings, 5000));
		pin = pinScreen(away(settings, 11000));
		assertEquals("Enter your PIN", step(pin));
		type(pin, "4321");
		// A wrong PIN leaves the screen open and ready for another try.
		assertFalse(pin.get().isFinishing());
		type(pin, "1234");
		assertTrue(pin.get().isFinishing());
		close(pin);

		// change: the current PIN first (a wrong one refused), then the new one twice
		clickRow(settings.get(), "Change PIN");
		pin = pinScreen(shadowOf(settings.get()).getNextStartedActivity());
		assertEquals("Enter your current PIN", step(pin));
		type(pin, "0000");
		// A wrong current PIN keeps the same prompt instead of moving on to the new PIN.
		assertEquals("Enter your current PIN", step(pin));
		type(pin, "1234");
		type(pin, "2222");
		type(pin, "2222");
		assertTrue(pin.get().isFinishing());
		assertTrue(PinLockManager.current.checkPasscode("2222"));
		close(pin);

		// recovery question: the PIN, then a question and its answer
		clickRow(settings.get(), "Recovery question");
		Intent recovery = startedForResult(settings.get());
		pin = pinScreen(recovery);
		type(pin, "2222");
		close(pin);
		shadowOf(settings.get()).receiveResult(recovery, Activity.RESULT_OK, null);
		AlertDialog questions = dialog();
		((EditText) questions.findViewById(valnonix.apps.libcommon.R.id.answer)).setText("Rex");
		questions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(questions.isShowing());
		// The answer must not be stored as plain text in the dialog's state file.
		assertFalse(settings.get().getSharedPreferences("pinLockDialogStateSettings", 0).getAll().containsValue("Rex"));

		// forgot on the PIN screen: a wrong answer is refused, the right one opens PIN creation
		pin = pinScreen(away(settings, 11000));
		clickText(pin.get(), "Forgot PIN?");
		AlertDialog answer = dialog();
		assertEquals("What is the name of your first pet?",
				((TextView) answer.findViewById(valnonix.apps.libcommon.R.id.question)).getText().toString());
		EditText answerField = answer.findViewById(valnonix.apps.libcommon.R.id.answer);
		answerField.setText("Tom");
		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A wrong answer keeps the dialog open.
		assertTrue(answer.isShowing());
		answerField.setText("Rex");
		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Creation runs as a separate screen started from the PIN screen. After it closes, the
		// first PIN screen still waits and takes the new PIN.
		ActivityController<PinEnterActivity> reset = pinScreen(shadowOf(pin.get()).getNextStartedActivity());
		assertEquals("Create a PIN", step(reset));
		type(reset, "3333");
		type(reset, "3333");
		close(reset);
		type(pin, "3333");
		assertTrue(pin.get().isFinishing());
		close(pin);

		// a link shared from another app after the timeout is let through without the PIN
		settings.pause().stop();
		idle(11000);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:1/a.mp4");
		Robolectric.buildActivity(ExternalDownloadActivity.class, share).setup();
		// No PIN screen was started in front of the share screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(dialog().isShowing()); // its add-download dialog
	}

	/** Turning the lock on hides the download folder's files; the file screen and new downloads; off shows them. */
	@Test
	@Config(instrumentedPackages = "valnonix.apps.pinlock.hiding") // a package of its own: only for a fresh sandbox
	public void hideDownloadFolderWhileLocked() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = downloadFolder("clip.mp4", "photo.jpg", "sub/inner.txt");
		MyApplication.getPreferences().edit().putString("downloadInterface", "ANY").commit();
		// Opened before the lock is on, so the check below shows that a list already on screen
		// also keeps the plain names.
		MasterActivity master = fileScreen().get();
		ActivityController<SettingsActivity> settings = pinLockSettings();
		lockOn(settings, "1234");
		// Hiding runs in the background. Files get a ".plc_" prefix, in subfolders too, while
		// folder names stay as they are.
		await(() -> new File(dir, ".plc_photo.jpg").exists() && new File(dir, "sub/.plc_inner.txt").exists());
		assertEquals("[.plc_clip.mp4, .plc_photo.jpg, sub]", sorted(dir.list()));
		// Hidden files are removed from the media store under their plain paths.
		assertTrue(deleted(app).contains(new File(dir, "clip.mp4").getAbsolutePath()));
		assertEquals("[clip.mp4, photo.jpg, sub]", fileScreenNames(master));

		// a new download lands hidden
		LocalServer server = new LocalServer().put("/new.mp4", "video/mp4", "0123456789");
		// The service is built directly, because the app's startService calls are only queued. The
		// loop below feeds those intents to onStartCommand.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		try {
			Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, server.url("/new.mp4"));
			Robolectric.buildActivity(ExternalDownloadActivity.class, share).setup();
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			await(() -> {
				for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
					if (DownloadService.class.getName().equals(i.getComponent().getClassName())) service.onStartCommand(i, 0, 1);
				// 10 is the length of "0123456789", so the whole body was written, under the
				// hidden name.
				return new File(dir, ".plc_new.mp4").length() == 10;
			});
			assertFalse(new File(dir, "new.mp4").exists());
			assertEquals("[clip.mp4, new.mp4, photo.jpg, sub]", fileScreenNames(master));
		} finally {
			// In finally, so the service and the server's port are released even if the await
			// times out.
			service.onDestroy();
			server.close();
		}

		// lock off: every file back under its plain name, and scanned into the media store again
		clickRow(settings.get(), "Use PIN lock");
		await(() -> new File(dir, "new.mp4").exists() && new File(dir, "sub/inner.txt").exists());
		assertEquals("[clip.mp4, new.mp4, photo.jpg, sub]", sorted(dir.list()));
		// Each file holds its own relative path, so this shows that the content came back
		// unchanged with the name.
		assertEquals("photo.jpg", read(new File(dir, "photo.jpg")));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(dir, "clip.mp4").getAbsolutePath()));
		assertEquals("[clip.mp4, new.mp4, photo.jpg, sub]", fileScreenNames(master));
	}

	/** The settings screen, opened on its "PIN lock" page. */
	static ActivityController<SettingsActivity> pinLockSettings() {
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		// Lets the work posted during setup run before the row is looked up.
		idle(0);
		clickRow(settings.get(), "PIN lock");
		return settings;
	}

	/** Turns "Use PIN lock" on and creates the PIN; the settings screen then gets the PIN screen's result. */
	static void lockOn(ActivityController<SettingsActivity> settings, String code) {
		clickRow(settings.get(), "Use PIN lock");
		Intent create = startedForResult(settings.get());
		ActivityController<PinEnterActivity> pin = pinScreen(create);
		type(pin, code);
		type(pin, code);
		close(pin);
		shadowOf(settings.get()).receiveResult(create, Activity.RESULT_OK, null);
		idle(0);
	}

	/** The user leaves the app for a while and comes back to it; returns the activity the app then started, if any. */
	static Intent away(ActivityController<?> screen, long millis) {
		// idle advances Robolectric's clock, which the lock also reads because its package is
		// instrumented, so the timeout passes without real waiting.
		screen.pause().stop();
		idle(millis);
		screen.restart().resume();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static ActivityController<PinEnterActivity> pinScreen(Intent intent) {
		assertEquals(PinEnterActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PinEnterActivity.class, intent).setup();
	}

	/** The download folder (AppSettings) in a temp folder holding the given files, each with its path as content. */
	static File downloadFolder(String... files) throws IOException {
		// Gives the app write permission and free space (100000 blocks) on the temp folder, so its
		// storage checks pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File dir = Files.createTempDirectory("vault").toFile();
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		AppSettings.setDownloadDirectoryRoot(dir.getAbsolutePath());
		for (String name : files) write(new File(dir, name), name);
		return dir;
	}

	/** The main screen on its file view (not the first launch, whose open drawer would take the back key). */
	static ActivityController<MasterActivity> fileScreen() {
		AppSettings.markLaunched();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class).putExtra("APP_START_VIEW", "SHOW_FILE_VIEW_PARAM");
		ActivityController<MasterActivity> master = Robolectric.buildActivity(MasterActivity.class, intent).setup();
		idle(0);
		return master;
	}

	/** The shown dialog, once its show listeners (which set the buttons' actions) have run. */
	static AlertDialog dialog() {
		idle(0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void clickText(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text, view);
		view.performClick();
		idle(0);
	}

	/** Names in the file screen's shown list, after its home button reloads the download folder. */
	static String fileScreenNames(MasterActivity master) {
		master.onOptionsItemSelected(new RoboMenuItem(R.id.home));
		idle(0);
		List<String> names = new ArrayList<>();
		for (View row : fileRows(master)) names.add(((TextView) row.findViewById(R.id.fileName)).getText().toString());
		return sorted(names.toArray(new String[0]));
	}

	/** The file rows of the file screen's shown list (laid out, so they exist; the path header left out). */
	static List<View> fileRows(MasterActivity master) {
		ViewGroup container = master.findViewById(R.id.fileListContainer);
		// The list is the container's last child; the path header comes before it.
		RecyclerView list = (RecyclerView) container.getChildAt(container.getChildCount() - 1);
		// The list has to be measured and laid out at a fixed size, or it creates no row views;
		// 4000 px is tall enough to hold every row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only children that contain a file-name view are rows.
			if (list.getChildAt(i).findViewById(R.id.fileName) != null) rows.add(list.getChildAt(i));
		}
		return rows;
	}

	static List<String> deleted(Application app) {
		List<String> paths = new ArrayList<>();
		for (ShadowContentResolver.DeleteStatement d : shadowOf(app.getContentResolver()).getDeleteStatements())
			paths.addAll(Arrays.asList(d.getSelectionArgs()));
		return paths;
	}

	static String sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	static void write(File file, String text) throws IOException {
		// Makes parent folders for names like "sub/inner.txt".
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper while background work (coder tasks, downloads) goes on, until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Background threads need real time, so each round sleeps 20 ms and also runs the main
		// looper for 20 ms. The whole wait gives up after 20 s of real time.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
		}
		// Runs whatever the final round posted before the caller goes on checking.
		idle(0);
	}

	/** The intent the activity started for a result (taken off both of Robolectric's lists). */
	static Intent startedForResult(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Also removes it from the plain started list, so a later getNextStartedActivity, as in
		// away(), does not see it again.
		shadowOf(activity).getNextStartedActivity();
		return intent;
	}

	static void idle(long millis) {
		// Advances the main looper's clock by the given time and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void clickRow(Activity activity, String title) {
		TextView text = find(activity.getWindow().getDecorView(), title);
		assertNotNull(title, text);
		((View) text.getParent().getParent()).performClick();
		idle(0);
	}

	private static TextView find(View v, String text) {
		// contentEquals compares a CharSequence by its characters, which also works when the text
		// is a styled span.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the digits on the PIN screen's keyboard; the PIN is submitted 100 ms after the 4th. */
	static void type(ActivityController<PinEnterActivity> pin, String digits) {
		KeyboardView keyboard = pin.get().findViewById(valnonix.apps.libcommon.R.id.pin_code_keyboard_view);
		for (char c : digits.toCharArray()) {
			Button key = (Button) find(keyboard, String.valueOf(c));
			key.performClick();
		}
		// 150 ms covers the 100 ms delay before the PIN is submitted.
		idle(150);
	}

	static String step(ActivityController<PinEnterActivity> pin) {
		return ((TextView) pin.get().findViewById(valnonix.apps.libcommon.R.id.pin_code_step_textview)).getText().toString();
	}

	static void close(ActivityController<PinEnterActivity> pin) {
		// Destroyed in full, so this screen no longer counts when the next started activity is
		// checked.
		pin.pause().stop().destroy();
	}
}
