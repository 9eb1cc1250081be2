package valnonix.apps.files;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.common.AppSettings;

/** Drives the file screen the way a user does: drawer entry, rows, toolbar menu and its popup. */
final class FilesScreen {
	final ActivityController<MasterActivity> controller;
	final MasterActivity activity;

	private FilesScreen(ActivityController<MasterActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	/**
	 * Starts the app from its launcher intent and taps the drawer's "Files" entry. Not the first launch: that one
	 * opens the drawer, whose close animation never ends without drawing, so back would only close it.
	 */
	static FilesScreen openFromDrawer() {
		AppSettings.markLaunched();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MasterActivity.class.getName());
		ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class, launcher).setup();
		MasterActivity activity = controller.get();
		// Lets posted work run before the drawer's adapter is read.
		ShadowLooper.idleMainLooper();
		ListView drawer = activity.findViewById(R.id.leftDrawerList);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Each entry's view is built fresh to read its texts, whether or not it is laid out.
			View entry = drawer.getAdapter().getView(i, null, drawer);
			// texts() ends every text with "|", so any text containing "Files" matches. There is
			// no break, so every matching entry is clicked.
			if (texts(entry).contains("Files")) drawer.performItemClick(entry, i, i);
		}
		final FilesScreen screen = new FilesScreen(controller);
		// The file list shows up asynchronously after the drawer click.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.list() != null;
			}
		});
		settle(); // the toolbar menu is rebuilt on the next frame
		return screen;
	}

	/** The shown (top) folder list, laid out so its rows exist. */
	RecyclerView list() {
		ViewGroup container = activity.findViewById(R.id.fileListContainer);
		if (container == null) return null;
		// The last visible child is the one drawn on top.
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			View child = container.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && child instanceof RecyclerView) {
				// A fixed 480 by 4000 layout makes the RecyclerView create rows. 4000 is tall
				// enough for every row in these tests.
				child.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
				child.layout(0, 0, 480, 4000);
				return (RecyclerView) child;
			}
		}
		return null;
	}

	/** File rows of the shown list, in order (ad rows and the path header left out). */
	List<View> rows() {
		List<View> rows = new ArrayList<>();
		RecyclerView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows without a fileName view, such as ads and the path header, are skipped.
			if (list.getChildAt(i).findViewById(R.id.fileName) != null) rows.add(list.getChildAt(i));
		}
		return rows;
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		for (View row : rows()) names.add(((TextView) row.findViewById(R.id.fileName)).getText().toString());
		return names;
	}

	List<Boolean> checks() {
		List<Boolean> checks = new ArrayList<>();
		for (View row : rows()) checks.add(((CheckBox) row.findViewById(R.id.fileMarkCheckBox)).isChecked());
		return checks;
	}

	/** Clicks the shown view with this text in the activity's window (or its clickable parent: a settings row). */
	static void clickText(Activity activity, String text) {
		View v = withText(activity.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no view shows " + text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		settle();
	}

	static View withText(View v, String text) {
		// Hidden subtrees are never searched, so only shown text can match.
		if (v.getVisibility() != View.VISIBLE) return null;
		// contentEquals requires the whole text to match, not a part of it.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	View row(String name) {
		for (View row : rows()) {
			if (((TextView) row.findViewById(R.id.fileName)).getText().toString().equals(name)) return row;
		}
		throw new AssertionError("no row " + name + " in " + names());
	}

	void tap(String name) {
		row(name).performClick();
		settle();
	}

	void check(String name) {
		row(name).findViewById(R.id.fileMarkCheckBox).performClick();
	}

	/** A toolbar menu item (home, moreActionsMenu) through the activity. */
	boolean menu(int id) {
		boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
		settle();
		return handled;
	}

	/** A file action: from the toolbar when it is there (tablets), else from the "more actions" popup. */
	void action(int id) {
		// findItem returns null for items that are not in the toolbar.
		if (toolbarMenu().findItem(id) != null) {
			menu(id);
			return;
		}
		menu(R.id.moreActionsMenu);
		// The popup is the latest popup window shown in the app.
		popupContent().findViewById(id).performClick();
		settle();
	}

	Menu toolbarMenu() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	View popupContent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Types the name into a name dialog (rename, new folder), presses its positive button; the field's error or null. */
	static String confirm(AlertDialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.name)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		CharSequence error = ((TextInputLayout) dialog.findViewById(R.id.nameInputLayout)).getError();
		return error == null ? null : error.toString();
	}

	/** Text of the storage message bar, or null while it is hidden. */
	String message() {
		View bar = activity.findViewById(R.id.messageContainer);
		if (bar.getVisibility() != View.VISIBLE) return null;
		return ((TextView) bar.findViewById(R.id.msg)).getText().toString();
	}

	static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Runs the main looper a frame at a time (so menus get built) until it and the AsyncTask pool, where the file
	 * tasks run, have been quiet for a few rounds.
	 */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		// quiet counts consecutive idle rounds. Any sign of work resets it, and three are needed.
		// The whole wait is limited to 10 seconds.
		for (int quiet = 0; quiet < 3; ) {
			if (System.currentTimeMillis() > end) throw new AssertionError("background tasks still running");
			// 17 ms is about one frame at 60 Hz.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
			sleep(10);
			// Both running and queued pool tasks count as busy.
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
		}
	}

	static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
				ShadowLooper.idleMainLooper();
				sleep(20);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static File write(File f, String content) throws IOException {
		// Creates missing parent folders, so tests can write into folders that do not exist yet.
		f.getParentFile().mkdirs();
		// Replaces any existing content.
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static Intent nextStarted(MasterActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
