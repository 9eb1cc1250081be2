/*
 * Maps file extensions, given without the leading dot, to a broad Category through one fixed table
 * built at class load. categoryOf and isArchive fall back to a regular-expression test when the
 * table has no entry. isImage, isAudio, isVideo and isMedia consult only the table through
 * isCategory, while isM3u8, isTs and isM4s compare against a single literal. Every method
 * lower-cases its argument first, so "MP3" and "mp3" behave alike, and a null extension throws.
 */
package valnonix.apps.libcommon.files;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Silences Android lint's warning about toLowerCase() without an explicit Locale; each call here
 * uses the device's default locale.
 */
@SuppressLint("DefaultLocale")
public final class FileTypes {
    /**
     * OTHER is what categoryOf returns for anything neither in the table nor matching an archive
     * pattern.
     */
    public enum Category {
        ARCHIVE,
        IMAGE,
        AUDIO,
        VIDEO,
        DOCUMENT,
        APPLICATION,
        TORRENT,
        OTHER
    }

    /**
     * Filled by double-brace initialization: an anonymous HashMap subclass populates itself in its
     * instance initializer and is then wrapped unmodifiable, so a later put throws
     * UnsupportedOperationException. Keys must be lower case, because lookups lower-case the
     * argument before searching.
     */
    private static Map<String, Category> extensionCategories = Collections.unmodifiableMap(new HashMap<String, FileTypes.Category>() {{
        // archive
        this.put("bz2", Category.ARCHIVE);
        // "cab" is put here and again under APPLICATION; the later put replaces this one.
        this.put("bzip2", Category.ARCHIVE);
        this.put("gz", Category.ARCHIVE);
        this.put("gzip", Category.ARCHIVE);
        this.put("tar", Category.ARCHIVE);
        this.put("tgz", Category.ARCHIVE);
        this.put("tbz2", Category.ARCHIVE);
        this.put("7z", Category.ARCHIVE);
        this.put("z", Category.ARCHIVE);
        this.put("zip", Category.ARCHIVE);
        this.put("sit", Category.ARCHIVE);
        this.put("ace", Category.ARCHIVE);
        this.put("iso", Category.ARCHIVE);
        this.put("cab", Category.ARCHIVE);

        // image
        this.put("jpg", Category.IMAGE);
        this.put("jpeg", Category.IMAGE);
        this.put("gif", Category.IMAGE);
        this.put("png", Category.IMAGE);
        this.put("svg", Category.IMAGE);
        this.put("psd", Category.IMAGE);
        this.put("pdd", Category.IMAGE);
        this.put("tif", Category.IMAGE);
        this.put("tiff", Category.IMAGE);
        this.put("bmp", Category.IMAGE);
        this.put("ai", Category.IMAGE);
        this.put("dib", Category.IMAGE);
        this.put("dwg", Category.IMAGE);
        this.put("ico", Category.IMAGE);

        // audio
        this.put("3ga", Category.AUDIO);
        // "vob" is filed here, so isAudio("vob") is true and isVideo("vob") is false.
        this.put("aa", Category.AUDIO);
        this.put("aa3", Category.AUDIO);
        this.put("aax", Category.AUDIO);
        this.put("ra", Category.AUDIO);
        this.put("ram", Category.AUDIO);
        this.put("rax", Category.AUDIO);
        this.put("aif", Category.AUDIO);
        this.put("aiff", Category.AUDIO);
        this.put("aifc", Category.AUDIO);
        this.put("mp2", Category.AUDIO);
        this.put("mp3", Category.AUDIO);
        this.put("mpa", Category.AUDIO);
        this.put("mpc", Category.AUDIO);
        this.put("mp_", Category.AUDIO);
        this.put("mpu", Category.AUDIO);
        this.put("m1a", Category.AUDIO);
        this.put("m2a", Category.AUDIO);
        this.put("m4a", Category.AUDIO);
        this.put("m4p", Category.AUDIO);
        this.put("m4r", Category.AUDIO);
        this.put("wav", Category.AUDIO);
        this.put("aac", Category.AUDIO);
        this.put("vob", Category.AUDIO);
        this.put("ogg", Category.AUDIO);
        this.put("dvf", Category.AUDIO);
        this.put("wma", Category.AUDIO);
        this.put("mid", Category.AUDIO);
        this.put("midi", Category.AUDIO);
        this.put("flac", Category.AUDIO);
        this.put("snd", Category.AUDIO);
        this.put("pcast", Category.AUDIO);
        this.put("caff", Category.AUDIO);

        // video
        this.put("3gp", Category.VIDEO);
        // "m3u", "m3u8", "ts" and "m4s" are also in this group, so isVideo and isMedia are true
        // for them as well as the literal checks below.
        this.put("3gpp", Category.VIDEO);
        this.put("wmv", Category.VIDEO);
        this.put("avi", Category.VIDEO);
        this.put("mpg", Category.VIDEO);
        this.put("mpeg", Category.VIDEO);
        this.put("mp4", Category.VIDEO);
        this.put("m15", Category.VIDEO);
        this.put("m1v", Category.VIDEO);
        this.put("m21", Category.VIDEO);
        this.put("m2v", Category.VIDEO);
        this.put("m2t", Category.VIDEO);
        this.put("m2ts", Category.VIDEO);
        this.put("m2p", Category.VIDEO);
        this.put("m4v", Category.VIDEO);
        this.put("m4u", Category.VIDEO);
        this.put("m4e", Category.VIDEO);
        this.put("m4s", Category.VIDEO);
        this.put("mov", Category.VIDEO);
        this.put("mkv", Category.VIDEO);
        this.put("ts", Category.VIDEO);
        this.put("tp", Category.VIDEO);
        this.put("qt", Category.VIDEO);
        this.put("rm", Category.VIDEO);
        this.put("rmvb", Category.VIDEO);
        this.put("flv", Category.VIDEO);
        this.put("divx", Category.VIDEO);
        this.put("xvid", Category.VIDEO);
        this.put("webm", Category.VIDEO);
        this.put("m3u", Category.VIDEO);
        this.put("m3u8", Category.VIDEO);

        // document
        this.put("dat", Category.DOCUMENT);
        this.put("pdf", Category.DOCUMENT);
        this.put("doc", Category.DOCUMENT);
        this.put("dot", Category.DOCUMENT);
        this.put("docx", Category.DOCUMENT);
        this.put("docm", Category.DOCUMENT);
        this.put("dotx", Category.DOCUMENT);
        this.put("xl", Category.DOCUMENT);
        this.put("xlc", Category.DOCUMENT);
        this.put("xls", Category.DOCUMENT);
        this.put("xlsx", Category.DOCUMENT);
        this.put("xlsm", Category.DOCUMENT);
        this.put("xlt", Category.DOCUMENT);
        this.put("xltx", Category.DOCUMENT);
        this.put("xltm", Category.DOCUMENT);
        this.put("ppt", Category.DOCUMENT);
        this.put("pptx", Category.DOCUMENT);
        this.put("pps", Category.DOCUMENT);
        this.put("ppsx", Category.DOCUMENT);
        this.put("txt", Category.DOCUMENT);
        this.put("rtf", Category.DOCUMENT);
        this.put("chm", Category.DOCUMENT);
        this.put("ps", Category.DOCUMENT);
        this.put("eps", Category.DOCUMENT);
        this.put("pub", Category.DOCUMENT);
        this.put("md", Category.DOCUMENT);
        this.put("wp", Category.DOCUMENT);
        this.put("csv", Category.DOCUMENT);
        this.put("pxl", Category.DOCUMENT);
        this.put("psw", Category.DOCUMENT);
        this.put("odt", Category.DOCUMENT);
        this.put("odm", Category.DOCUMENT);
        this.put("ott", Category.DOCUMENT);
        this.put("odp", Category.DOCUMENT);
        this.put("odf", Category.DOCUMENT);
        this.put("log", Category.DOCUMENT);
        this.put("conf", Category.DOCUMENT);

        // exec
        this.put("app", Category.APPLICATION);
        this.put("apk", Category.APPLICATION);
        // A HashMap keeps the last value stored for a key, so categoryOf("cab") is APPLICATION and
        // isArchive("cab") is false.
        this.put("cab", Category.APPLICATION);
        this.put("exe", Category.APPLICATION);
        this.put("msi", Category.APPLICATION);
        this.put("bat", Category.APPLICATION);
        this.put("sh", Category.APPLICATION);
        this.put("pkg", Category.APPLICATION);
        this.put("jar", Category.APPLICATION);
        this.put("swf", Category.APPLICATION);

        // torrent
        this.put("torrent", Category.TORRENT);
    }});

    /**
     * Catches archive extensions missing from the table: the one pattern matches "r" followed by
     * digits, such as "r00" or "r15", but not "rar" or a bare "r".
     */
    private static List<Pattern> archivePatterns = Arrays.asList(
            Pattern.compile("r\\d+"));

    public static Category categoryOf(String extension) {
        // The table is searched first: "JPG" lower-cases to "jpg" and returns IMAGE without
        // consulting the patterns.
        Category category = extensionCategories.get(extension.toLowerCase());
        if (category != null)
            return category;

        // Reached only on a table miss: "R01" becomes "r01", matches, and is ARCHIVE, while "xyz"
        // falls through to OTHER.
        if (matchesArchivePattern(extension.toLowerCase()))
            return Category.ARCHIVE;

        return Category.OTHER;
    }

    public static boolean isArchive(String extension) {
        // Uses the same table-then-pattern order as categoryOf; with the current table and
        // pattern, this is true exactly when categoryOf gives ARCHIVE.
        Category category = extensionCategories.get(extension.toLowerCase());
        if (category != null && category == Category.ARCHIVE)
            return true;

        return matchesArchivePattern(extension.toLowerCase());
    }

    private static boolean matchesArchivePattern(String extension) {
        // matches() requires the whole extension to fit, so "r01x" is rejected; the loop returns
        // on the first pattern that fits.
        for (Pattern pattern : archivePatterns)
            if (pattern.matcher(extension).matches())
                return true;

        return false;
    }

    public static boolean isImage(String extension) {
        // Uses the table only, so an unknown extension, or one recognised only by the archive
        // pattern, gives false.
        return isCategory(extension, Category.IMAGE);
    }

    public static boolean isAudio(String extension) {
        return isCategory(extension, Category.AUDIO);
    }

    public static boolean isVideo(String extension) {
        return isCategory(extension, Category.VIDEO);
    }

    public static boolean isM3u8(String extension) {
        // A literal comparison that ignores the table; "M3U8" also gives true.
        return extension.toLowerCase().equals("m3u8");
    }

    public static boolean isTs(String extension) {
        return extension.toLowerCase().equals("ts");
    }

    public static boolean isM4s(String extension) {
        return extension.toLowerCase().equals("m4s");
    }

    private static boolean isCategory(String extension, Category category) {
        // A null from the table means an unknown extension, which yields false for every category,
        // including OTHER.
        Category cat = extensionCategories.get(extension.toLowerCase());
        return cat != null && cat == category;
    }

    public static boolean isMedia(String extension) {
        // Two table lookups, one per category: "mkv" and "flac" give true, "pdf" gives false.
        return isCategory(extension, Category.VIDEO) || isCategory(extension, Category.AUDIO);
    }
}
