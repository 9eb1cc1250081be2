package valnonix.apps.libcommon.pinlock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.files.FilePaths;

/** Helps with building pin and unpinned file system paths. */
public final class HiddenFileNames {

    /** Converts path like /x/y/z/.plc_F.pic to path like /x/y/z/F.pic. */
    public static String decodePath(String path) {
        // Paths without the prefix anywhere are returned unchanged.
        if (!path.contains(HiddenFileNamePrefix)) {
            return path;
        }

        List<String> names = new ArrayList<>(16);
        StringBuilder concatenator = new StringBuilder(path.length());

        // example target path is /x/y/z/.plc_F.pic:
        // decodedPath must be /x/y/z/F.pic
        File file = new File(path);
        // Collects names from the leaf up to the root, decoding each, so hidden directories are
        // restored too. The root ("/", empty name) is left out: the separator added below stands for it.
        names.add(decodeName(file.getName()));
        while ((file = file.getParentFile()) != null && !file.getName().isEmpty()) {
            names.add(decodeName(file.getName()));
        }

        // Keeps a leading separator for absolute paths.
        if (path.startsWith(FilePaths.SEPARATOR)) {
            concatenator.append(FilePaths.SEPARATOR);
        }

        // Names were gathered leaf first, so they are joined in reverse.
        for (int i = names.size() - 1; i >= 0; i--) {
            concatenator.append(names.get(i));
            if (i > 0) {
                concatenator.append(FilePaths.SEPARATOR);
            }
        }

        return concatenator.toString();
    }

    public static String encodeName(String name) {
        // Encoding is idempotent: already prefixed names are not prefixed twice.
        if (name.startsWith(HiddenFileNamePrefix)) return name;
        return HiddenFileNamePrefix + name;
    }

    public static String decodeName(String name) {
        if (name.startsWith(HiddenFileNamePrefix)) return name.substring(HiddenFileNamePrefixLength);
        return name;
    }

    /**
     * Prefix of a pattern that allows to recognize the beginning of hidden file's name.
     */
    private static final String HiddenFileNamePrefix = ".plc_";
    /**
     * Length of prefix used to hide it's real file name.
     */
    private static final int HiddenFileNamePrefixLength = HiddenFileNamePrefix.length();
}
