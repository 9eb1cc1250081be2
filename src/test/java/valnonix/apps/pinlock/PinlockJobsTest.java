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
 * The pin-lock jobs, driven from the settings screen as a user does. Each test has its own sandbox
 * (a distinct instrumentedPackages) so the app's once-per-process statics start fresh; instrumenting
 * the lock's package also puts its clock (System.currentTimeMillis) on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PinlockJobsTest {

	/** J20: create/confirm, unlock after the timeout, change, recovery question + forgot, external let through. */
	@Test
	@Config(instrumentedPackages = "valnonix.apps.libcommon.pinlock")
	public void j20_pinCreateUnlockChangeRecover() {
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		idle(0);
		clickRow(settings.get(), "PIN lock");
		clickRow(settings.get(), "Use PIN lock");

		// create asks twice; a different second entry is refused and creation starts over
		Intent create = startedForResult(settings.get());
		ActivityController<PinEnterActivity> pin = Robolectric.buildActivity(PinEnterActivity.class, create).setup();
		assertEquals("Create a PIN", step(pin));
		type(pin, "1234");
		assertEquals("Confirm your PIN", step(pin));
		type(pin, "5678");
		assertEquals("Create a PIN", step(pin));
		type(pin, "1234");
		type(pin, "1234");
		assertTrue(pin.get().isFinishing());
		assertTrue(PinLockManager.current.checkPasscode("1234"));
		close(pin);
		shadowOf(settings.get()).receiveResult(create, Activity.RESULT_OK, null);
		assertNotNull(ShadowDialog.getLatestDialog()); // first-enable tip

		// back within the timeout (10 s default): no PIN; after it: the PIN screen comes first
		settings.pause().stop();
		idle(5000);
		settings.restart().resume();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		settings.pause().stop();
		idle(11000);
		settings.restart().resume();
		Intent unlock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PinEnterActivity.class.getName(), unlock.getComponent().getClassName());
		pin = Robolectric.buildActivity(PinEnterActivity.class, unlock).setup();
		type(pin, "4321");
		assertFalse(pin.get().isFinishing());
		type(pin, "1234");
		assertTrue(pin.get().isFinishing());
		close(pin);

		// change: the old PIN first (a wrong one refused), then the new one twice
		clickRow(settings.get(), "Change PIN");
		pin = Robolectric.buildActivity(PinEnterActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
		assertEquals("Enter your current PIN", step(pin));
		type(pin, "0000");
		assertEquals("Enter your current PIN", step(pin));
		type(pin, "1234");
		type(pin, "2222");
		type(pin, "2222");
		assertTrue(pin.get().isFinishing());
		assertTrue(PinLockManager.current.checkPasscode("2222"));
		close(pin);

		// recovery question: PIN, then question + answer
		clickRow(settings.get(), "Recovery question");
		Intent recovery = startedForResult(settings.get());
		pin = Robolectric.buildActivity(PinEnterActivity.class, recovery).setup();
		type(pin, "2222");
		close(pin);
		shadowOf(settings.get()).receiveResult(recovery, Activity.RESULT_OK, null);
		idle(0); // the dialog's show listener sets the button's action
		AlertDialog questions = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) questions.findViewById(valnonix.apps.libcommon.R.id.answer)).setText("Rex");
		questions.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(questions.isShowing());

		// forgot on the PIN screen: a wrong answer is refused, the right one opens PIN creation
		settings.pause().stop();
		idle(11000);
		settings.restart().resume();
		pin = Robolectric.buildActivity(PinEnterActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		View forgot = pin.get().findViewById(valnonix.apps.libcommon.R.id.pin_code_forgot_textview);
		assertEquals(View.VISIBLE, forgot.getVisibility());
		forgot.performClick();
		idle(0);
		AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) answer.findViewById(valnonix.apps.libcommon.R.id.question)).getText().length() > 0);
		EditText answerField = answer.findViewById(valnonix.apps.libcommon.R.id.answer);
		answerField.setText("Tom");
		answer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(answer.isShowing());
		answerField.setText("Rex");
		answer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Intent reset = shadowOf(pin.get()).getNextStartedActivity();
		ActivityController<PinEnterActivity> create2 = Robolectric.buildActivity(PinEnterActivity.class, reset).setup();
		assertEquals("Create a PIN", step(create2));
		type(create2, "3333");
		type(create2, "3333");
		close(create2);
		type(pin, "3333");
		assertTrue(pin.get().isFinishing());
		close(pin);

		// an external share after the timeout is let through without the PIN
		settings.pause().stop();
		idle(11000);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:1/a.mp4");
		Robolectric.buildActivity(ExternalDownloadActivity.class, share).setup();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** J21: turning the lock on hides the download folder's files; the file screen and new downloads; off shows them. */
	@Test
	@Config(instrumentedPackages = "valnonix.apps.pinlock.j21") // a package of its own: only for a fresh sandbox
	public void j21_hideDownloadFolderWhileLocked() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File dir = Files.createTempDirectory("vault").toFile();
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		AppSettings.setDownloadDirectoryRoot(dir.getAbsolutePath());
		AppSettings.markLaunched();
		MyApplication.getPreferences().edit().putString("downloadInterface", "ANY").commit();
		for (String name : new String[]{"clip.mp4", "photo.jpg", "sub/inner.txt"}) write(new File(dir, name), name);

		MasterActivity master = Robolectric.buildActivity(MasterActivity.class,
				new Intent(app, MasterActivity.class).putExtra("APP_START_VIEW", "SHOW_FILE_VIEW_PARAM")).setup().get();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		idle(0);
		clickRow(settings.get(), "PIN lock");
		clickRow(settings.get(), "Use PIN lock");
		Intent create = startedForResult(settings.get());
		ActivityController<PinEnterActivity> pin = Robolectric.buildActivity(PinEnterActivity.class, create).setup();
		type(pin, "1234");
		type(pin, "1234");
		close(pin);
		shadowOf(settings.get()).receiveResult(create, Activity.RESULT_OK, null);
		await(() -> new File(dir, ".plc_photo.jpg").exists() && new File(dir, "sub/.plc_inner.txt").exists());
		assertEquals("[.plc_clip.mp4, .plc_photo.jpg, sub]", sorted(dir.list()));
		assertTrue(deleted(app).contains(new File(dir, "clip.mp4").getAbsolutePath()));
		assertEquals("[clip.mp4, photo.jpg, sub]", fileScreenNames(master));

		// a new download lands hidden
		LocalServer server = new LocalServer().put("/new.mp4", "video/mp4", "0123456789");
		try {
			DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
			Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, server.url("/new.mp4"));
			Robolectric.buildActivity(ExternalDownloadActivity.class, share).setup();
			idle(0);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			await(() -> {
				for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
					if (DownloadService.class.getName().equals(i.getComponent().getClassName())) service.onStartCommand(i, 0, 1);
				return new File(dir, ".plc_new.mp4").length() == 10;
			});
			assertFalse(new File(dir, "new.mp4").exists());
			assertEquals("[clip.mp4, new.mp4, photo.jpg, sub]", fileScreenNames(master));
		} finally {
			server.close();
		}

		// lock off: every file back under its plain name, and scanned into the media store again
		clickRow(settings.get(), "Use PIN lock");
		await(() -> new File(dir, "new.mp4").exists() && new File(dir, "sub/inner.txt").exists());
		assertEquals("[clip.mp4, new.mp4, photo.jpg, sub]", sorted(dir.list()));
		assertEquals("photo.jpg", read(new File(dir, "photo.jpg")));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(dir, "clip.mp4").getAbsolutePath()));
		assertEquals("[clip.mp4, new.mp4, photo.jpg, sub]", fileScreenNames(master));
	}

	/** Names in the file screen's shown list, after its home button reloads the download folder. */
	static String fileScreenNames(MasterActivity master) {
		master.onOptionsItemSelected(new RoboMenuItem(R.id.home));
		idle(0);
		ViewGroup container = master.findViewById(R.id.fileListContainer);
		RecyclerView list = (RecyclerView) container.getChildAt(container.getChildCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.fileName);
			if (name != null) names.add(name.getText().toString());
		}
		return sorted(names.toArray(new String[0]));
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
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper while background work (coder tasks, downloads) goes on, until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
		}
		idle(0);
	}

	/** The intent the activity started for a result (taken off both of Robolectric's lists). */
	static Intent startedForResult(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).getNextStartedActivity();
		return intent;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void clickRow(Activity activity, String title) {
		TextView text = find(activity.getWindow().getDecorView(), title);
		assertNotNull(title, text);
		((View) text.getParent().getParent()).performClick();
		idle(0);
	}

	private static TextView find(View v, String text) {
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
		idle(150);
	}

	static String step(ActivityController<PinEnterActivity> pin) {
		return ((TextView) pin.get().findViewById(valnonix.apps.libcommon.R.id.pin_code_step_textview)).getText().toString();
	}

	static void close(ActivityController<PinEnterActivity> pin) {
		pin.pause().stop().destroy();
	}
}
