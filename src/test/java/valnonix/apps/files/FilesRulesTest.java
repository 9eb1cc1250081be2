package valnonix.apps.files;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.fileops.FileOperation;
import valnonix.apps.libcommon.fileops.batch.BatchProcessor;
import valnonix.apps.libcommon.fileops.messages.ResourceMessages;
import valnonix.apps.libcommon.media.MediaFileMover;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.SettingsActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.viewcontainer.internal.MessageContainer;
import valnonix.apps.vd.viewcontainer.internal.filedialogs.SortOrderSettings;
import valnonix.apps.vd.viewcontainer.internal.sorting.FileSorter;
import valnonix.apps.vd.viewcontainer.internal.sorting.SortOrder;
import valnonix.apps.vd.viewcontainer.support.pending.PendingActions;

/** The rules the file jobs rest on: sort orders, batch copy/move with name clashes, the media-file move. */
@RunWith(RobolectricTestRunner.class)
public class FilesRulesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sortOrders() throws Exception {
		File dir = tmp.getRoot();
		// The four entries make every order different: sizes are 3, 1 and 2 bytes plus a folder,
		// and the names mix upper and lower case.
		File m = new File(dir, "m"), big = new File(dir, "B.txt"), a = new File(dir, "a.txt"), c = new File(dir, "c.txt");
		m.mkdir();
		FilesScreen.write(big, "xxx");
		FilesScreen.write(a, "x");
		FilesScreen.write(c, "xx");
		// The dates are all different, so the date orders have no ties: m is the newest, c.txt the
		// oldest.
		m.setLastModified(4000000L);
		big.setLastModified(2000000L);
		a.setLastModified(3000000L);
		c.setLastModified(1000000L);

		// Rows are indexed by order.code, so they must follow the codes. Each unlabelled row is
		// the exact reverse of the row above it.
		String[][] expected = {
				{"m", "B.txt", "a.txt", "c.txt"}, // DEFAULT: folders first, then by path (case counts)
				{"a.txt", "B.txt", "c.txt", "m"}, // NAME_ASC: case ignored
				{"m", "c.txt", "B.txt", "a.txt"},
				{"c.txt", "B.txt", "a.txt", "m"}, // DATE_ASC
				{"m", "a.txt", "B.txt", "c.txt"},
				{"m", "a.txt", "c.txt", "B.txt"}, // SIZE_ASC: a folder counts as 0
				{"B.txt", "c.txt", "a.txt", "m"}};
		for (SortOrder order : SortOrder.values()) {
			// FileSorter.sort takes no order argument, so the result must come from the order
			// stored here.
			SortOrderSettings.setSortOrder(order);
			assertEquals(order, SortOrderSettings.getSortOrder());
			// This input matches none of the expected rows, so a sort that leaves the list as it
			// is fails every order.
			List<File> files = new ArrayList<>(asList(c, a, m, big));
			FileSorter.sort(files);
			List<String> names = new ArrayList<>();
			for (File f : files) names.add(f.getName());
			assertEquals(order.name(), asList(expected[order.code]), names);
		}
		// A code with no order falls back to the given default. The table has seven rows, codes 0
		// to 6, so 7 is the first unused code.
		assertEquals(SortOrder.DEFAULT, SortOrder.fromCode(7, SortOrder.DEFAULT));
	}

	@Test
	public void batchCopyAndMoveWithNameClashes() throws Exception {
		File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
		File a = FilesScreen.write(new File(src, "a.txt"), "new");
		FilesScreen.write(new File(src, "f/x"), "x");
		FilesScreen.write(new File(dst, "a.txt"), "old");
		FilesScreen.write(new File(dst, "f/y"), "y");
		// One processor serves every step below, so the state of its queue carries from one step
		// to the next.
		BatchProcessor batch = new BatchProcessor(new ResourceMessages(RuntimeEnvironment.getApplication()));

		// copy: a clashing file or folder gets a unique name, nothing is merged or overwritten
		batch.queueCopy(asList(a, new File(src, "f")));
		// move runs whatever is queued, copies included. A successful run leaves the queue empty.
		batch.move(dst);
		assertTrue(batch.isEmpty());
		// names() sorts, so these lists are alphabetical, not in creation order.
		assertEquals(asList("a.txt", "a_1.txt", "f", "f_1"), names(dst));
		assertEquals("old", FilesScreen.read(new File(dst, "a.txt")));
		assertEquals("new", FilesScreen.read(new File(dst, "a_1.txt")));
		// The clashing folder is copied whole under its new name.
		assertEquals(asList("x"), names(new File(dst, "f_1")));
		assertTrue(a.exists());

		// copy into the file's own folder: a duplicate; a move there: nothing
		batch.queueCopy(asList(a));
		batch.move(src);
		// The duplicate gets the same _1 suffix a clash in another folder gets.
		assertEquals(asList("a.txt", "a_1.txt", "f"), names(src));
		batch.queueMove(asList(a));
		batch.move(src);
		assertEquals(asList("a.txt", "a_1.txt", "f"), names(src));

		// move: the later queue replaces the copy queued before it; the clash gets the next free name
		batch.queueCopy(asList(new File(src, "a_1.txt")));
		// This replaces the queued copy: src keeps a_1.txt and dst gains only one file.
		batch.queueMove(asList(a));
		batch.move(dst);
		// a_1.txt is already taken in dst, so the moved file becomes a_2.txt.
		assertEquals(asList("a.txt", "a_1.txt", "a_2.txt", "f", "f_1"), names(dst));
		assertEquals("new", FilesScreen.read(new File(dst, "a_2.txt")));
		assertEquals(asList("a_1.txt", "f"), names(src));

		// a source gone meanwhile: the message names it, and the queue stays for another try
		batch.queueMove(asList(a));
		try {
			batch.move(dst);
			fail();
		} catch (FileOperation.FileOperationException e) {
			assertEquals("File does not exist: " + a.getPath(), e.getMessage());
		}
		assertFalse(batch.isEmpty());
	}

	/** The move SdCardSelectDialog runs after a new root is chosen: everything under the old root goes over. */
	@Test
	public void mediaFileMove() throws Exception {
		// newRoot is not created up front. The write below creates it as the parent of clip.mp4.
		File oldRoot = tmp.newFolder("old"), newRoot = new File(tmp.getRoot(), "card/VideoDownloader");
		FilesScreen.write(new File(oldRoot, "clip.mp4"), "moved");
		FilesScreen.write(new File(oldRoot, "show/ep1.mp4"), "e");
		FilesScreen.write(new File(newRoot, "clip.mp4"), "there");
		MediaFileMover mover = new MediaFileMover(RuntimeEnvironment.getApplication(),
				MyApplication.getInstance().getMediaStoreHelper());

		mover.moveFile(newRoot.getPath(), newRoot.getPath(), false); // same root: nothing moves
		assertEquals(asList("clip.mp4"), names(newRoot));
		mover.moveFile(oldRoot.getPath(), newRoot.getPath(), true);
		// The clash is renamed the same way as in the batch, and the subfolder moves whole.
		assertEquals(asList("clip.mp4", "clip_1.mp4", "show"), names(newRoot));
		assertEquals("moved", FilesScreen.read(new File(newRoot, "clip_1.mp4")));
		assertTrue(new File(newRoot, "show/ep1.mp4").exists());
		// The old root itself is removed, not just emptied.
		assertFalse(oldRoot.exists());
	}

	/**
	 * The file screen's refusals and error paths (nothing selected, rename and new-folder names, a failed paste), on a
	 * tablet: new folder, rename and delete sit in its toolbar, the rest in its popup.
	 */
	@Test
	@Config(instrumentedPackages = "files.r1", qualifiers = "sw600dp-w800dp-h1280dp")
	public void refusalsOnTheFileScreen() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "Downloads");
		File a = FilesScreen.write(new File(root, "a.txt"), "a");
		FilesScreen.write(new File(root, "b.txt"), "b");
		new File(root, "sub").mkdirs();
		AppSettings.setDownloadDirectoryRoot(root.getPath());
		FilesScreen s = FilesScreen.openFromDrawer();
		// On this layout these items are toolbar items, so action() goes through menu() for them,
		// not the popup.
		for (int id : new int[] {R.id.home, R.id.createFolder, R.id.rename, R.id.delete, R.id.moreActionsMenu}) {
			assertNotNull(s.toolbarMenu().findItem(id));
		}

		// Reset for each action so that a toast from an earlier action cannot pass the check.
		for (int action : new int[] {R.id.copy, R.id.cut, R.id.delete, R.id.rename, R.id.paste}) {
			ShadowToast.reset();
			s.action(action);
			assertEquals("No files selected", ShadowToast.getTextOfLatestToast());
		}
		s.check("a.txt");
		s.check("b.txt");
		s.action(R.id.rename);
		assertEquals("Select only one file", ShadowToast.getTextOfLatestToast());
		// A checkbox click toggles: this unchecks b.txt and leaves only a.txt checked.
		s.check("b.txt");
		s.action(R.id.rename);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		// a.txt is the checked file's current name. "." and ".." count as existing names.
		assertEquals("The name is the same", FilesScreen.confirm(rename, "a.txt"));
		assertEquals("A file with this name already exists", FilesScreen.confirm(rename, "."));
		assertEquals("A file with this name already exists", FilesScreen.confirm(rename, ".."));
		// A name error stays in the field and keeps the dialog open.
		assertTrue(rename.isShowing());
		rename.dismiss();

		s.action(R.id.createFolder);
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Enter a folder name", FilesScreen.confirm(create, ""));
		assertTrue(create.isShowing());
		// sub already exists. Unlike a name error, this failure closes the dialog and shows as a
		// toast.
		FilesScreen.confirm(create, "sub");
		assertFalse(create.isShowing());
		assertEquals("Cannot create the folder", ShadowToast.getTextOfLatestToast());

		// the copied file is gone before the paste: its message, and the list shows what is there
		s.action(R.id.copy);
		assertTrue(a.delete());
		s.tap("sub");
		s.action(R.id.paste);
		assertEquals("File does not exist: " + a.getPath(), ShadowToast.getTextOfLatestToast());
		// sub is empty and nothing was pasted, so it shows no rows.
		assertEquals(asList(), s.names());

		// a finished download reloads the download folder's list
		s.menu(R.id.home);
		FilesScreen.write(new File(root, "new.mp4"), "n");
		s.activity.sendBroadcast(new Intent(DownloadActions.ACTION_DOWNLOAD_FINISHED_IND));
		FilesScreen.settle();
		// The default order applies: folders first, then by path. a.txt was deleted above.
		assertEquals(asList("sub", "b.txt", "new.mp4"), s.names());
	}

	/**
	 * Storage messages by priority (not mounted, then the storage permission on the phone, files deleted on
	 * uninstall on the card's app folder), each dismissed for good; the SD-card dialog preselects the volume of the
	 * current folder, and confirming it unchanged moves nothing.
	 */
	@Test
	@Config(instrumentedPackages = "files.r2")
	public void storageMessagesAndVolumeChoice() throws Exception {
		// addExternalDir adds a second volume. The folder is the app's media folder on it.
		File card = new File(ShadowEnvironment.addExternalDir("sdcard1"), "Android/media/valnonix.apps.vd");
		FilesScreen.write(new File(card, "album/clip.mp4"), "c");
		File root = new File(Environment.getExternalStorageDirectory(), "Downloads");
		new File(root, "sub").mkdirs();
		AppSettings.setDownloadDirectoryRoot(root.getPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		FilesScreen s = FilesScreen.openFromDrawer();

		assertEquals("Storage is not mounted.", s.message());
		dismissMessage(s);
		// The permission message is shown only after the mount message has been dismissed.
		assertEquals("Storage permission is needed to show your files.", s.message());
		dismissMessage(s);
		assertNull(s.message());
		s.tap("sub");
		// The dismissal still holds in a subfolder.
		assertNull(s.message());

		Spinner volumes = FilesJobsTest.find((ViewGroup) s.activity.findViewById(R.id.toolbar), Spinner.class);
		// Index 1 is the card volume here.
		volumes.setSelection(1);
		FilesScreen.settle();
		assertEquals("Files in this folder are deleted when the app is uninstalled.", s.message());
		dismissMessage(s);
		s.tap("album"); // dismissed for the card's whole app folder
		assertNull(s.message());

		// With the root on the card, the dialog must preselect second_sdcard.
		AppSettings.setDownloadDirectoryRoot(new File(card, "album").getPath());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		FilesScreen.clickText(settings, "Download folder");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int selected = ContextCompat.getColor(settings, R.color.selectSdCardDialogSelectedColor);
		assertEquals(selected, ((TextView) dialog.findViewById(R.id.second_sdcard).findViewById(R.id.sdCardNameText)).getCurrentTextColor());
		assertNotEquals(selected, ((TextView) dialog.findViewById(R.id.first_sdcard).findViewById(R.id.sdCardNameText)).getCurrentTextColor());
		// Confirming without a change leaves the root and the files where they are.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FilesScreen.settle();
		assertEquals(new File(card, "album").getPath(), AppSettings.getDownloadDirectoryRoot());
		assertTrue(new File(card, "album/clip.mp4").exists());

		// the phone's storage from Settings: the permission is asked by the settings screen, which goes on once granted
		FilesScreen.clickText(settings, "Download folder");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.first_sdcard).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FilesScreen.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Allow
		FilesScreen.settle();
		ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The grant is set before the callback, so a permission check made during the callback
		// sees it as granted.
		shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		FilesScreen.settle();
		// The phone root is VideoDownloader, not the Downloads folder set at the start.
		File phoneRoot = new File(Environment.getExternalStorageDirectory(), "VideoDownloader");
		assertEquals(phoneRoot.getPath(), AppSettings.getDownloadDirectoryRoot());
		// The album's contents land directly under the new root.
		assertTrue(new File(phoneRoot, "clip.mp4").exists());
	}

	/** A cancel message that replaces a settings one owns the bar: a tap beside its button opens nothing. */
	@Test
	public void messageBarReplacedByCancelMessage() {
		List<String> taps = new ArrayList<>();
		FrameLayout bar = new FrameLayout(RuntimeEnvironment.getApplication());
		new MessageContainer(bar) {
			@Override
			public void onReset() {
				showWithSettings(R.string.noConnectionMsg, v -> taps.add("settings"));
				showWithCancel(R.string.powerSavingOnMsg, v -> taps.add("cancel"));
			}
		}.onReset();
		// The bar's own click must not reach the replaced settings listener.
		bar.performClick();
		bar.findViewById(R.id.cancelButton).performClick();
		assertEquals(asList("cancel"), taps);
	}

	/** Queued navigation: an action that queues another while the queue runs; each runs once, in order. */
	@Test
	public void queuedActionAddsAnother() {
		List<String> runs = new ArrayList<>();
		boolean[] resumed = {false};
		// The queue runs actions only while this supplier returns true.
		PendingActions queue = new PendingActions(() -> resumed[0]);
		queue.add(() -> {
			runs.add("a");
			// The size check adds b only once. Without it, every run of a would queue another b.
			if (runs.size() == 1) queue.add(() -> runs.add("b"));
		});
		resumed[0] = true;
		queue.flush();
		// A second flush must not run a again, whichever flush b ran in.
		queue.flush();
		assertEquals(asList("a", "b"), runs);
	}

	private static void dismissMessage(FilesScreen s) {
		s.activity.findViewById(R.id.messageContainer).findViewById(R.id.cancelButton).performClick();
		FilesScreen.settle();
	}

	static List<String> names(File dir) {
		// dir.list() order is unspecified, hence the sort. It returns null for a missing folder,
		// and asList then throws.
		List<String> names = new ArrayList<>(asList(dir.list()));
		java.util.Collections.sort(names);
		return names;
	}
}
