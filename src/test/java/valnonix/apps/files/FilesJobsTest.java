package valnonix.apps.files;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.SettingsActivity;
import valnonix.apps.vd.activity.TutorialActivity;
import valnonix.apps.vd.activity.tutorial.SdCardTutorialFragment;
import valnonix.apps.vd.common.AppSettings;

/**
 * The file-screen jobs from their starts: the drawer's Files entry with the download folder (AppSettings) on a folder
 * the test fills, Settings and the tutorial for the folder choice. Each test has a sandbox of its own (its own
 * instrumented package), since the app keeps its settings in process-wide statics.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
	/**
	 * 1,614,945,600,000 ms is 18,691.5 days after the epoch, midday UTC, so the shown day is the
	 * same in any zone less than 12 hours from UTC.
	 */
	private static final long MAR_5_2021_NOON = 1614945600000L;

	/** the download folder listed, folders opened, back/home, a file opened, the SD-card switch. */
	@Test
	@Config(instrumentedPackages = "files.j17")
	public void browsesTheDownloadFolder() throws Exception {
		// A second volume gives the toolbar its volume spinner.
		File sdRoot = ShadowEnvironment.addExternalDir("sdcard1"); // a second volume
		File root = new File(Environment.getExternalStorageDirectory(), "Downloads");
		File notes = FilesScreen.write(new File(root, "notes.txt"), "n");
		FilesScreen.write(new File(root, "clip.mp4"), "v");
		FilesScreen.write(new File(root, ".nomedia"), ""); // hidden: not listed
		FilesScreen.write(new File(root, "album/inner.txt"), "i");
		try (FileOutputStream out = new FileOutputStream(new File(root, "photo.png"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Every entry gets the same fixed time, so the date column is predictable.
		for (File f : root.listFiles()) f.setLastModified(MAR_5_2021_NOON);
		AppSettings.setDownloadDirectoryRoot(root.getPath());

		final FilesScreen s = FilesScreen.openFromDrawer();
		// Folders come first, then files by name; .nomedia stays hidden.
		assertEquals(asList("album", "clip.mp4", "notes.txt", "photo.png"), s.names());
		assertEquals("05 Mar 2021", ((TextView) s.row("notes.txt").findViewById(R.id.fileDate)).getText());
		assertEquals(R.drawable.ic_filetype_folder_with_bg, iconRes(s.row("album")));
		assertEquals(R.drawable.ic_filetype_text_with_bg, iconRes(s.row("notes.txt")));
		// The PNG's icon is swapped for its thumbnail later, not at bind time, hence the wait.
		FilesScreen.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return icon(s.row("photo.png")) instanceof RoundedBitmapDrawable;
			}
		});
		// This test grants no storage permission, so the permission message shows.
		assertEquals("Storage permission is needed to show your files.", s.message());

		s.tap("album");
		assertEquals(asList("inner.txt"), s.names());
		s.activity.onBackPressed();
		assertEquals(asList("album", "clip.mp4", "notes.txt", "photo.png"), s.names());
		s.tap("album");
		// Home goes back to the download folder from a subfolder.
		assertTrue(s.menu(R.id.home));
		assertEquals(asList("album", "clip.mp4", "notes.txt", "photo.png"), s.names());

		s.tap("notes.txt");
		Intent view = FilesScreen.nextStarted(s.activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// Opened through the app's FileProvider; the URI carries the canonical path under "root".
		assertEquals("content://valnonix.apps.vd.fileprovider/root" + notes.getCanonicalPath(), view.getData().toString());

		// the toolbar's volume spinner: the phone's root and the card's app media folder
		FilesScreen.write(new File(sdRoot, "Android/media/valnonix.apps.vd/card.mp4"), "c");
		Spinner volumes = find((ViewGroup) s.activity.findViewById(R.id.toolbar), Spinner.class);
		// Position 0 is the phone's root and position 1 the card's app media folder.
		assertEquals(asList("external-cache", "valnonix.apps.vd"), asList(volumes.getItemAtPosition(0), volumes.getItemAtPosition(1)));
		assertEquals(0, volumes.getSelectedItemPosition());
		volumes.setSelection(1);
		FilesScreen.settle();
		assertEquals(asList("card.mp4"), s.names());
		assertEquals("Files in this folder are deleted when the app is uninstalled.", s.message());
		s.menu(R.id.home);
		assertEquals(asList("album", "clip.mp4", "notes.txt", "photo.png"), s.names());
		// Home also puts the spinner back on the phone's volume.
		assertEquals(0, volumes.getSelectedItemPosition());
	}

	/** the popup's select all/none, rename, delete with undo, create folder, sort, copy/cut/paste. */
	@Test
	@Config(instrumentedPackages = "files.j18")
	public void fileActionsFromTheMenu() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "Downloads");
		File a = FilesScreen.write(new File(root, "a.txt"), "aaaa");
		FilesScreen.write(new File(root, "b.txt"), "bb");
		FilesScreen.write(new File(root, "sub/a.txt"), "old");
		AppSettings.setDownloadDirectoryRoot(root.getPath());
		FilesScreen s = FilesScreen.openFromDrawer();
		assertEquals(asList("sub", "a.txt", "b.txt"), s.names());

		s.action(R.id.checkAll);
		// texts joins every text with "|", including a trailing one.
		assertEquals("New folder|Sort|Copy|Cut|Paste|Rename|Delete|Select all|Select none|", FilesScreen.texts(s.popupContent()));
		assertEquals(asList(true, true, true), s.checks());
		s.action(R.id.unCheckAll);
		assertEquals(asList(false, false, false), s.checks());

		// rename: an empty or taken name keeps the dialog open with its message
		s.check("b.txt");
		s.action(R.id.rename);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog starts with only the extension filled in.
		assertEquals(".txt", ((EditText) rename.findViewById(R.id.name)).getText().toString()); // the extension kept
		// confirm returns the dialog's message, or null once the dialog has closed.
		assertEquals("Enter a name", FilesScreen.confirm(rename, ""));
		assertEquals("A file with this name already exists", FilesScreen.confirm(rename, "a.txt"));
		assertNull(FilesScreen.confirm(rename, "c.txt"));
		assertFalse(rename.isShowing());
		assertEquals(asList("sub", "a.txt", "c.txt"), s.names());
		assertTrue(new File(root, "c.txt").exists());

		// delete: gone from the list at once, back with undo; deleted from disk when the bar times out
		s.check("c.txt");
		s.action(R.id.delete);
		assertEquals(asList("sub", "a.txt"), s.names());
		FilesScreen.clickText(s.activity, "Undo");
		assertEquals(asList("sub", "a.txt", "c.txt"), s.names());
		s.check("c.txt");
		s.action(R.id.delete);
		// 5 s on the main looper lets the undo bar time out; only then is the file deleted from
		// disk.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		FilesScreen.settle();
		assertFalse(new File(root, "c.txt").exists());

		s.action(R.id.createFolder);
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		FilesScreen.confirm(create, "new");
		// "new" comes before "sub": folders first, by name.
		assertEquals(asList("new", "sub", "a.txt"), s.names());

		// sort: seven orders, the choice kept in the "fileStateSettings" preferences
		s.action(R.id.sort);
		AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(7, sort.getListView().getAdapter().getCount());
		// Position 2 is Name (Z to A), and the folders still come before the file.
		sort.getListView().performItemClick(null, 2, 2); // Name (Z to A)
		FilesScreen.settle();
		assertEquals(asList("sub", "new", "a.txt"), s.names());
		assertEquals("NAME_DESC", s.activity.getSharedPreferences("fileStateSettings", 0).getString("fileSortOrder", null));
		// Back to Default, so the checks below see the default order.
		s.action(R.id.sort);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // back to Default
		FilesScreen.settle();

		// copy, then cut, into a folder holding a file of the same name: each gets a unique name
		s.check("a.txt");
		s.action(R.id.copy);
		s.tap("sub");
		// sub already holds a.txt, so the copy is named a_1.txt.
		s.action(R.id.paste);
		assertEquals(asList("a.txt", "a_1.txt"), s.names());
		s.activity.onBackPressed();
		s.check("a.txt");
		s.action(R.id.cut);
		s.tap("sub");
		s.action(R.id.paste);
		// The cut file takes the next free suffix, a_2, and leaves the folder it came from.
		assertEquals(asList("a.txt", "a_1.txt", "a_2.txt"), s.names());
		assertFalse(a.exists());
		assertEquals("aaaa", FilesScreen.read(new File(root, "sub/a_2.txt")));
		// The existing sub/a.txt is never overwritten.
		assertEquals("old", FilesScreen.read(new File(root, "sub/a.txt")));
	}

	/**
	 * the download folder chosen in the SD-card dialog, from Settings (to the card) and from the tutorial's
	 * SD-card slide (back to the phone, through the storage-permission request); each choice saves root + album
	 * folder and moves the media files there.
	 */
	@Test
	@Config(instrumentedPackages = "files.j19")
	public void picksTheDownloadFolder() throws Exception {
		File card = new File(ShadowEnvironment.addExternalDir("sdcard1"), "Android/media/valnonix.apps.vd");
		File phone = Environment.getExternalStorageDirectory();
		File oldRoot = new File(phone, "VideoDownloader");
		FilesScreen.write(new File(oldRoot, "clip.mp4"), "c");
		FilesScreen.write(new File(oldRoot, "show/ep1.mp4"), "e");
		AppSettings.setDownloadDirectoryRoot(oldRoot.getPath());
		FilesScreen files = FilesScreen.openFromDrawer();
		assertEquals(asList("show", "clip.mp4"), files.names());

		// Settings opened over the file screen
		files.controller.pause();
		// Files is paused, then Settings is set up, then Files is stopped: the order when one
		// activity opens over another.
		ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup();
		files.controller.stop();
		SettingsActivity settings = settingsScreen.get();
		FilesScreen.clickText(settings, "Download folder");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Files stay after uninstall|", FilesScreen.texts(dialog.findViewById(R.id.first_sdcard).findViewById(R.id.sdCardInfoText)));
		assertEquals("Files are deleted on uninstall|", FilesScreen.texts(dialog.findViewById(R.id.second_sdcard).findViewById(R.id.sdCardInfoText)));
		// With only two volumes, the third entry is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.third_sdcard).getVisibility());
		// The second entry is the card.
		dialog.findViewById(R.id.second_sdcard).performClick();
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final File cardRoot = new File(card, "VideoDownloader");
		// The move finishes after the click returns, hence the wait for the nested file.
		FilesScreen.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(cardRoot, "show/ep1.mp4").exists();
			}
		});
		assertEquals(cardRoot.getPath(), AppSettings.getDownloadDirectoryRoot());
		assertTrue(new File(cardRoot, "clip.mp4").exists());
		// The old root folder itself is gone after the move.
		assertFalse(oldRoot.exists());
		assertNotNull(FilesScreen.withText(settings.getWindow().getDecorView(), cardRoot.getPath()));
		// back on the file screen: the new folder with the moved files
		settingsScreen.pause();
		// Settings is paused, Files is restarted and resumed, then Settings is stopped and
		// destroyed.
		files.controller.restart().resume();
		settingsScreen.stop().destroy();
		FilesScreen.settle();
		assertEquals(asList("show", "clip.mp4"), files.names());
		// The first row shows the current folder path; the "|" separators are stripped.
		assertEquals(cardRoot.getPath(), FilesScreen.texts(files.list().getChildAt(0)).replace("|", ""));

		// the tutorial's SD-card slide (the app adds it when the device lists a second volume)
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		tutorial.addSlide(SdCardTutorialFragment.newInstance());
		// Goes to the slide just added.
		tutorial.getPager().setCurrentItem(tutorial.getSlides().size() - 1);
		FilesScreen.settle();
		View slide = tutorial.getSlides().get(tutorial.getSlides().size() - 1).getView();
		assertEquals(cardRoot.getPath(), ((TextView) slide.findViewById(R.id.currentDestinationDirectory)).getText());
		slide.findViewById(R.id.image).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// The first entry is the phone.
		dialog.findViewById(R.id.first_sdcard).performClick();
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FilesScreen.settle();
		// the phone's root needs the storage permission: asked first, the move goes on once it is granted
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The app's own dialog comes first; the system permission request follows its Allow
		// button.
		assertEquals("Allow", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FilesScreen.settle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(tutorial).getLastRequestedPermission().requestedPermissions[0]);
		// Nothing moves before the permission result.
		assertEquals(cardRoot.getPath(), AppSettings.getDownloadDirectoryRoot());
		// Granted before the result callback, so a permission check made from the callback passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tutorial.onRequestPermissionsResult(501, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		FilesScreen.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(oldRoot, "show/ep1.mp4").exists();
			}
		});
		// The root is the phone's again, and the slide shows it.
		assertEquals(oldRoot.getPath(), AppSettings.getDownloadDirectoryRoot());
		assertEquals(oldRoot.getPath(), ((TextView) slide.findViewById(R.id.currentDestinationDirectory)).getText());
		assertFalse(cardRoot.exists());
	}

	private static Drawable icon(View row) {
		return ((ImageView) row.findViewById(R.id.fileTypeImage)).getDrawable();
	}

	private static int iconRes(View row) {
		return shadowOf(icon(row)).getCreatedFromResId();
	}

	/**
	 * Searches depth-first in child order and returns the first match, or null.
	 */
	static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof ViewGroup) {
				T found = find((ViewGroup) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
