package valnonix.apps.pinlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnonix.apps.pinlock.PinlockJobsTest.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import valnonix.apps.libcommon.pinlock.HiddenFileNames;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.activity.PinEnterActivity;
import valnonix.apps.vd.activity.SettingsActivity;

/** The rules the pin-lock features rest on; the tests that need the app get a fresh sandbox each, as in PinlockJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class PinlockRulesTest {

	/** Hidden names: the prefix is added once and taken off only where present; a path is decoded at every level. */
	@Test
	public void hiddenNamesAndPaths() {
		assertEquals(".plc_a.mp4", HiddenFileNames.encodeName("a.mp4"));
		// Encoding a name that already has the prefix returns it unchanged, so encoding twice
		// never gives a double prefix.
		assertEquals(".plc_a.mp4", HiddenFileNames.encodeName(".plc_a.mp4"));
		assertEquals("a.mp4", HiddenFileNames.decodeName(".plc_a.mp4"));
		// A dot-name without the prefix passes through decodeName unchanged.
		assertEquals(".profile", HiddenFileNames.decodeName(".profile"));
		assertEquals("/x/y", HiddenFileNames.decodePath("/x/y"));
		assertEquals("dir/a.mp4", HiddenFileNames.decodePath(".plc_dir/a.mp4"));
		// Every prefixed segment of an absolute path is decoded, not just the last one.
		assertEquals("/x/dir/a.mp4", HiddenFileNames.decodePath("/x/.plc_dir/.plc_a.mp4"));
	}

	/** Coming back to the app: back on the PIN screen, the timeout setting, and the lock turned off. */
	@Test
	@Config(instrumentedPackages = {"valnonix.apps.libcommon.pinlock", "valnonix.apps.pinlock.rules"})
	public void returnToTheApp() {
		ActivityController<SettingsActivity> settings = pinLockSettings();
		lockOn(settings, "1234");

		// back on the PIN screen leaves the app, and the next return asks again even within the timeout
		ActivityController<PinEnterActivity> pin = pinScreen(away(settings, 11000));
		pin.get().onBackPressed();
		assertTrue(pin.get().isFinishing());
		close(pin);
		pin = pinScreen(away(settings, 1000));
		type(pin, "1234");
		close(pin);

		// "Lock after: 1 minute" takes effect at once
		clickRow(settings.get(), "Lock after");
		// Item 3 is the one-minute entry. The checks at 30000 ms and 61000 ms fall on either side
		// of 60000 ms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		idle(0);
		// A null return means no PIN screen was started.
		assertNull(away(settings, 30000));
		close(pinScreen(away(settings, 61000)));

		// with the lock off the app opens without the PIN
		clickRow(settings.get(), "Use PIN lock");
		// 61000 ms is past the one-minute timeout set above, so a null here shows the lock is off,
		// not just not yet due.
		assertNull(away(settings, 61000));
	}

	/** On the file screen while locked, a renamed file or folder stays hidden and is not scanned; a hidden folder's title is plain. */
	@Test
	@Config(instrumentedPackages = "valnonix.apps.pinlock.vault") // a package of its own: only for a fresh sandbox
	public void renameInTheVault() throws Exception {
		File dir = downloadFolder("photo.jpg", "sub/inner.txt");
		ActivityController<MasterActivity> screen = fileScreen();
		ActivityController<SettingsActivity> settings = pinLockSettings();
		// The file screen is stopped first so that it comes back through restart, as it would on
		// returning from settings.
		screen.pause().stop();
		lockOn(settings, "1234");
		// Hiding happens in the background, so this waits until the renamed file exists on disk.
		await(() -> new File(dir, ".plc_photo.jpg").exists());
		screen.restart().resume(); // back from the settings screen: the list reloads
		settings.pause().stop();
		idle(0);
		MasterActivity master = screen.get();

		rename(master, "photo.jpg", "holiday.jpg");
		// The new name gets the prefix at once, while the untouched "sub" is still plain.
		assertEquals("[.plc_holiday.jpg, sub]", sorted(dir.list()));
		// A hidden file must not be handed to the media scanner.
		assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(new File(dir, ".plc_holiday.jpg").getAbsolutePath()));
		rename(master, "sub", "album");
		assertEquals("[.plc_album, .plc_holiday.jpg]", sorted(dir.list()));
		// The list shows decoded names, even though the names on disk carry the prefix.
		assertEquals("[album, holiday.jpg]", fileScreenNames(master));

		row(master, "album").performClick();
		idle(0);
		ViewGroup container = master.findViewById(R.id.fileListContainer);
		// The most recently opened list is the container's last child.
		RecyclerView list = (RecyclerView) container.getChildAt(container.getChildCount() - 1);
		// The title row shows the decoded path: "album", not ".plc_album".
		assertEquals(new File(dir, "album").getAbsolutePath(), ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("inner.txt", ((TextView) row(master, "inner.txt").findViewById(R.id.fileName)).getText().toString());
	}

	/** Ticks the row, then "Rename" in the toolbar's more-actions popup, and confirms the new name. */
	private static void rename(MasterActivity master, String from, String to) {
		// Rename acts on the ticked row.
		row(master, from).findViewById(R.id.fileMarkCheckBox).performClick();
		master.onOptionsItemSelected(new RoboMenuItem(R.id.moreActionsMenu));
		idle(0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rename).performClick();
		android.support.v7.app.AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.name)).setText(to);
		dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	private static View row(MasterActivity master, String name) {
		for (View row : fileRows(master)) {
			if (name.contentEquals(((TextView) row.findViewById(R.id.fileName)).getText())) return row;
		}
		throw new AssertionError("no row " + name);
	}
}
