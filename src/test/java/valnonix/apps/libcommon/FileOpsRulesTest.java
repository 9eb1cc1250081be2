/*
 * Tests run file operations on real files in a temporary folder: a merge that fails partway, a
 * copy into a subfolder of its own source, and a move that cannot succeed. MediaStoreHelper's
 * folder removal runs against an in-memory SQLite table behind a fake "media" provider, so the
 * rows left can be counted. The last test checks the order kept by SetUtils results, the home-item
 * answer of BaseLifecycleComponent and the consent rule of AdGate. The helpers write and read
 * UTF-8 files under the temp root and sort listings so that they compare independent of directory
 * order.
 */
package valnonix.apps.libcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import valnonix.apps.libcommon.ads.core.AdGate;
import valnonix.apps.libcommon.fileops.FileCopier;
import valnonix.apps.libcommon.fileops.FileMerger;
import valnonix.apps.libcommon.fileops.FileMover;
import valnonix.apps.libcommon.fileops.FileOperation;
import valnonix.apps.libcommon.fileops.messages.EmptyMessages;
import valnonix.apps.libcommon.fileops.transfer.NoOpTransferListener;
import valnonix.apps.libcommon.collections.SetUtils;
import valnonix.apps.libcommon.lifecycle.BaseLifecycleComponent;
import valnonix.apps.libcommon.media.MediaStoreHelper;

/** File merge, copy and move, media store removal, and the small rules of sets, menus and ad consent. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsRulesTest {
	/**
	 * Each test gets a fresh root that is deleted afterwards, so fixed names such as "a" and "src"
	 * never collide between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mergeCopyAndMove() throws Exception {
		// a merge that fails on a later source keeps the target holding the moved and deleted sources
		File a = write("a", "A"), b = write("b", "B"), dir = tmp.newFolder("c"), target = new File(tmp.getRoot(), "t");
		try {
			// The first two sources are files and the third is a folder; the test expects execute
			// to throw.
			new FileMerger(Arrays.asList(a, b, dir), target).execute();
			fail();
		} catch (FileOperation.FileOperationException expected) {
		}
		// The target still holds "AB": the bytes merged from a and b are not rolled back when the
		// later source fails.
		assertEquals("AB", read(target));

		// a folder copied into a folder inside itself is copied once
		File src = tmp.newFolder("src");
		write("src/x", "X");
		File copy = new File(src, "copy");
		new FileCopier(src, copy, false, new NoOpTransferListener(), new EmptyMessages()).execute();
		// src ends up with just x and the new copy folder, and copy holds only x, so the copy did
		// not descend into itself.
		assertEquals("[copy, x]", sorted(src.list()));
		assertEquals("[x]", sorted(copy.list()));

		// a rename that fails is reported
		try {
			// The destination lies inside a subfolder of src itself, so the move is expected to
			// fail.
			new FileMover(src, new File(copy, "moved")).execute();
			fail();
		} catch (FileOperation.FileOperationException expected) {
		}
		// After the failed move, the source tree still has its file with the original content.
		assertEquals("X", read(new File(src, "x")));
	}

	@Test
	public void mediaStoreFolderRemovalMatchesOnlyThatFolder() {
		// A null path gives an in-memory database; the fake provider's delete runs the helper's
		// where clause and arguments straight against this table.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_data TEXT)");
		// The rows are the folder itself, a child, and two sibling paths that would match "a_b" if
		// its '_' were read as a LIKE wildcard, as "axb" is.
		for (String path : new String[] {"/s/a_b", "/s/a_b/x", "/s/axb/y", "/s/a%b/z"}) {
			ContentValues row = new ContentValues();
			row.put("_data", path);
			db.insert("files", null, row);
		}
		// It is registered under the MediaStore authority, so deletes the helper sends through the
		// content resolver land here.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			@Override public String getType(Uri u) { return null; }
			@Override public Uri insert(Uri u, ContentValues v) { return null; }
			@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
			@Override public int delete(Uri u, String where, String[] args) { return db.delete("files", where, args); }
		});
		new MediaStoreHelper(RuntimeEnvironment.getApplication(), () -> true).removeFromMediaStore("/s/a_b");
		// Two of the four rows remain: the folder and its child are removed, while the look-alike
		// siblings "/s/axb/y" and "/s/a%b/z" stay.
		assertEquals(2, db.query("files", null, null, null, null, null, null).getCount());
	}

	@Test
	public void setsMenusAndAdConsent() {
		// A descending comparator shows that copy and difference keep the set's order: the results
		// print as "[3, 2, 1]" and "[3, 1]", not ascending.
		TreeSet<Integer> reversed = new TreeSet<>(Collections.reverseOrder());
		reversed.addAll(Arrays.asList(1, 2, 3));
		assertEquals("[3, 2, 1]", SetUtils.copy(reversed).toString());
		assertEquals("[3, 1]", SetUtils.difference(reversed, Collections.singleton(2)).toString());

		BaseLifecycleComponent component = new BaseLifecycleComponent() {
			@Override public android.view.View getView() { return null; }
		};
		// Home with no handler in the component returns false, so the caller still gets to handle
		// it.
		assertFalse(component.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

		// personalized only with the user's yes
		AdGate gate = new AdGate(RuntimeEnvironment.getApplication()) {
			// isPersonalized is forced true, so canPersonalize turns only on the stored consent
			// preference.
			@Override protected boolean isPersonalized() { return true; }
		};
		assertFalse(gate.canPersonalize());
		// commit writes synchronously, so the next canPersonalize call already sees the stored
		// yes.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("userConsentSettingsPersonalizeAds", true).commit();
		assertTrue(gate.canPersonalize());
	}

	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String sorted(String[] names) {
		// The array is sorted in place, so the caller's array is changed too.
		Arrays.sort(names);
		return Arrays.toString(names);
	}
}
