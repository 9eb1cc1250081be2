/*
 * Tests pin edge cases of FilePaths' string rules (names, extensions, parents, separators, hidden
 * names, truncation) and of FileTypes' extension categories. A second test uses a temporary folder
 * to check uniqueFile's numbering, listing, sub-path checks and move. Each assertion fixes one
 * case: trailing separators, dot-files, multi-dot names, letter case and look-alike extensions.
 */
package valnonix.apps.libcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.files.FileTypes;
import valnonix.apps.libcommon.files.FileTypes.Category;

/** Path, name and file-type rules that downloads, the file list and the pin lock rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilePathsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void namesAndParents() {
		assertEquals("b.txt", FilePaths.getFileName("/a/b.txt"));
		assertEquals("b.txt", FilePaths.getFileName("b.txt"));
		// A path ending in a separator has an empty file name.
		assertEquals("", FilePaths.getFileName("/a/"));
		// Only the last extension is stripped: "b.tar.gz" gives "b.tar"; a leading dot alone is
		// not an extension, so ".bashrc" keeps its name and has extension "".
		assertEquals("b.tar", FilePaths.getBaseName("/a/b.tar.gz"));
		assertEquals(".bashrc", FilePaths.getBaseName("/a/.bashrc"));
		assertEquals("gz", FilePaths.getExtension("b.tar.gz"));
		assertEquals("", FilePaths.getExtension(".bashrc"));
		assertFalse(FilePaths.hasExtension("name"));
		assertEquals("clip.mp4", FilePaths.ensureExtension("clip", "mp4"));
		// The extension is accepted with or without its dot, and a name that already has any
		// extension, even a different one, is left alone.
		assertEquals("clip.mp4", FilePaths.ensureExtension("clip", ".mp4"));
		assertEquals("clip.webm", FilePaths.ensureExtension("clip.webm", "mp4"));
		assertTrue(FilePaths.isHidden("/a/.nomedia"));
		// Only the last segment counts: a file "b" inside the hidden folder ".d" is not hidden.
		assertFalse(FilePaths.isHidden("/a/.d/b"));
		// A 300-character name, made by turning a char array of NULs into 'x's, is cut to 250
		// characters.
		assertEquals(250, FilePaths.truncateName(new String(new char[300]).replace('\0', 'x')).length());
		assertEquals("/a/b", FilePaths.getParentPath("/a/b/c"));
		// A trailing separator is ignored: "/a/b/" has the parent "/a", and a top-level entry has
		// the parent "/".
		assertEquals("/a", FilePaths.getParentPath("/a/b/"));
		assertEquals("/", FilePaths.getParentPath("/a"));
		assertEquals("b", FilePaths.getDirName("/a/b/"));
		assertEquals("b", FilePaths.getDirName("b"));
		assertEquals("/a/", FilePaths.withTrailingSeparator("/a"));
		assertEquals("/a/", FilePaths.withTrailingSeparator("/a/"));
	}

	@Test
	public void uniqueFilesSubPathsAndMoves() throws IOException {
		File dir = tmp.getRoot();
		// A free name comes back unchanged; a taken one gets "_1", then "_2", and so on before the
		// extension, while a dot-file with no extension gets the suffix at its end: ".nomedia_1".
		assertEquals("a.txt", FilePaths.uniqueFile(dir.getPath(), "a.txt").getName());
		assertTrue(new File(dir, "a.txt").createNewFile());
		assertEquals("a_1.txt", FilePaths.uniqueFile(dir.getPath(), "a.txt").getName());
		assertTrue(new File(dir, "a_1.txt").createNewFile());
		assertEquals("a_2.txt", FilePaths.uniqueFile(dir.getPath(), "a.txt").getName());
		assertTrue(new File(dir, ".nomedia").createNewFile());
		assertEquals(".nomedia_1", FilePaths.uniqueFile(dir.getPath(), ".nomedia").getName());
		// Exactly the three files made by createNewFile are listed, hidden ".nomedia" included, so
		// uniqueFile itself creates no file.
		assertEquals(3, FilePaths.listFiles(dir.getPath()).size());
		// A missing folder lists as empty rather than throwing.
		assertTrue(FilePaths.listFiles(new File(dir, "missing").getPath()).isEmpty());

		File b = new File(dir, "b"), bc = new File(dir, "bc");
		// The paths need not exist; ".." is resolved before comparing, and "bc" is not under "b"
		// even though it starts with it, so whole segments are compared.
		assertTrue(FilePaths.isSameOrSubPath(new File(b, "x/y"), b));
		assertTrue(FilePaths.isSameOrSubPath(b, b));
		assertTrue(FilePaths.isSameOrSubPath(new File(b, "../b/x"), b));
		assertFalse(FilePaths.isSameOrSubPath(bc, b));
		assertFalse(FilePaths.isSameOrSubPath(dir, b));

		File moved = new File(dir, "moved.txt");
		FilePaths.move(new File(dir, "a.txt"), moved);
		assertTrue(moved.exists());
		// sizeOf on a path that no longer exists gives 0 rather than throwing.
		assertEquals(0, FilePaths.sizeOf(new File(dir, "a.txt").getPath()));
		try {
			FilePaths.move(new File(dir, "a.txt"), moved);
			fail("moving a missing file must throw");
		} catch (IOException expected) {
		}
	}

	@Test
	public void fileTypes() {
		// Categories ignore case ("MP4"), and numbered split-archive parts like "R07" are archives
		// while "r0x" falls to OTHER, so the suffix must be digits.
		assertEquals(Category.VIDEO, FileTypes.categoryOf("MP4"));
		assertEquals(Category.APPLICATION, FileTypes.categoryOf("cab"));
		assertEquals(Category.ARCHIVE, FileTypes.categoryOf("R07"));
		assertEquals(Category.OTHER, FileTypes.categoryOf("r0x"));
		assertTrue(FileTypes.isArchive("r01"));
		assertFalse(FileTypes.isVideo("r01"));
		assertTrue(FileTypes.isImage("JPG") && FileTypes.isAudio("flac") && FileTypes.isVideo("m3u8"));
		// Media is wider than video: "vob" is media but not video, and "pdf" is neither.
		assertTrue(FileTypes.isMedia("vob") && !FileTypes.isVideo("vob"));
		assertFalse(FileTypes.isMedia("pdf"));
		assertTrue(FileTypes.isM3u8("M3U8") && FileTypes.isTs("TS") && FileTypes.isM4s("m4s"));
		// The whole extension must match: "tsx" is not a TS segment.
		assertFalse(FileTypes.isTs("tsx"));
	}
}
