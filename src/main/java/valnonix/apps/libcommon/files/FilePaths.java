/*
 * Static helpers for paths and java.io.File. They split paths on the platform separator, test and
 * build extensions, choose a free file name in a directory and compare directories by canonical
 * path. Name parsing is purely textual and never checks that a path exists; the extension helpers
 * read the whole string they are given, so pass a bare file name.
 */
package valnonix.apps.libcommon.files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valnonix.apps.libcommon.log.Logger;

public class FilePaths {
    public static final String SEPARATOR = System.getProperty("file.separator");

    /**
     * The protected constructor keeps outside callers from making instances but still lets
     * subclasses be declared.
     */
    protected FilePaths() {}

    public static boolean exists(String path) {
        return new File(path).exists();
    }

     public static boolean isHidden(String path) {
        // Only the last component counts, so "/a/.b/c" is not hidden but "/a/.c" is; a path ending
        // in the separator has an empty name and is not hidden.
        return getFileName(path).startsWith(".");
    }

    public static long sizeOf(String path) {
        File file = new File(path);
        if (file.exists())
            return file.length();

        // A missing path reports 0, the same as an existing empty file.
        return 0;
    }

    public static void move(File from, File to) throws IOException {
        // renameTo signals failure only by returning false; that result becomes an IOException,
        // and no copy fallback is tried.
        if (!from.renameTo(to))
            throw new IOException("Can't rename, unknown file error");
    }

    public static List<File> listFiles(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        // File.listFiles returns null when dirPath is not a readable directory. A new, modifiable
        // empty list is returned in that case, while the normal Arrays.asList result is
        // fixed-size.
        if (files == null)
            return new ArrayList<>();
        return Arrays.asList(files);
    }

    public static String truncateName(String fileName) {
        // Keeps the first 250 chars, which can cut off an extension.
        if (fileName.length() > 250)
            return fileName.substring(0, 250);
        return fileName;
    }

    public static String getFileName(String path) {
        // "/a/b.txt" gives "b.txt"; a path with no separator is returned whole, and one ending in
        // a separator gives "".
        int nameIndex = path.lastIndexOf(SEPARATOR);
        return nameIndex != -1 ?
                path.substring(nameIndex + SEPARATOR.length()) :
                path;
    }

    public static String getBaseName(String path) {
        String name = getFileName(path);
        int dotIndex = name.lastIndexOf('.');
        // The dotIndex > 0 test keeps dot-files whole: ".profile" stays ".profile", and "a.tar.gz"
        // gives "a.tar".
        return dotIndex > 0 ?
                name.substring(0, dotIndex) :
                name;
    }

    public static String getDirName(String path) {
        // Returns the last component, with any trailing separator dropped: for "/a/b/", last is 4,
        // the search from index 3 finds '/' at 2, and substring(3, 4) is "b".
        int last = path.endsWith(SEPARATOR) ?
                path.length() - SEPARATOR.length() :
                path.length();

        int separatorIndex = path.lastIndexOf(SEPARATOR, last - 1);
        int begin = separatorIndex != -1 ? separatorIndex + 1 : 0;

        return path.substring(begin, last);
    }

    public static String getParentPath(String path) {
        int last = path.endsWith(SEPARATOR) ?
                path.length() - SEPARATOR.length() :
                path.length();

        int separatorIndex = path.lastIndexOf(SEPARATOR, last - 1);
        // "/a/b/" gives "/a". For "/a" the separator sits at index 0, and for "a" none is found,
        // so both fall back to the bare separator.
        if (separatorIndex > 0)
            return path.substring(0, separatorIndex);

        return SEPARATOR;
    }

    public static String getParentPath(File file) {
        return getParentPath(file.getAbsolutePath());
    }

    public static boolean hasExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // A leading dot alone does not count, so ".profile" has no extension.
        return dotIndex > 0;
    }

    public static String getExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex > 0 ?
                fileName.substring(dotIndex + 1) :
                "";
    }

    public static String addExtension(String fileName, String extension) {
        // Avoids a doubled dot: ("a", "txt") and ("a", ".txt") both give "a.txt".
        String dot = extension.startsWith(".") ?
                "" :
                ".";

        return fileName + dot + extension;
    }

    public static String ensureExtension(String fileName, String extension) {
        if (hasExtension(fileName))
            return fileName;

        return addExtension(fileName, extension);
    }

    public static File uniqueFile(String path, String fileName) throws IOException {
        File file = new File(path, fileName);
        if (!file.exists())
            return file;

        String baseName = FilePaths.getBaseName(fileName);
        String extension = FilePaths.hasExtension(fileName) ?
                fileName.substring(fileName.lastIndexOf('.')) :
                "";

        // The counter goes before the extension: if "a.txt" exists, the candidates run from
        // "a_1.txt" to "a_1024.txt". Existence is only tested; no file is created.
        int uniqueNameTryLimit = 1024;
        for (int i = 1; i <= uniqueNameTryLimit; ++i) {
            String cand = String.format("%s_%d%s", baseName, i, extension);
            file = new File(path, cand);
            if (!file.exists())
                return file;
        }

        throw new IOException("Unable to create unique filename for: " + new File(path, fileName));
    }

    public static String withTrailingSeparator(String path) {
        return path.endsWith(SEPARATOR) ?
                path :
                path + SEPARATOR;
    }

    public static boolean isSeparator(String str) {
        return str.equals(SEPARATOR);
    }

    // True when inner lies strictly inside outer (canonical paths compared)
    private static boolean isSubPath(File inner, File outer) {
        try {
            String greater = withTrailingSeparator(outer.getCanonicalFile().getPath());
            String lower = withTrailingSeparator(inner.getCanonicalFile().getPath());
            // The trailing separators keep "/a/bc" from counting as inside "/a/b", and the
            // equality test excludes the directory itself.
            return lower.startsWith(greater) && !lower.equals(greater);
        } catch (IOException e) {
            Logger.i(TAG);
        }

        return false;
    }

    public static boolean isSameOrSubPath(File file1, File file2) {
        // File.equals compares the abstract paths as written, not their canonical forms.
        return isSubPath(file1, file2) || file1.equals(file2);
    }

    private static final String TAG = "b";
}
