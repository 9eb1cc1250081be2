/*
 * Sorts a list of files in place by the order currently saved in SortOrderSettings, using one of
 * seven comparators. Each descending comparator negates its ascending counterpart. The setting is
 * read on every call, so a change made in the sort dialog takes effect on the next sort.
 */
package valnonix.apps.vd.viewcontainer.internal.sorting;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valnonix.apps.vd.viewcontainer.internal.filedialogs.SortOrderSettings;

public final class FileSorter {

    /**
     * Directories to the top of list, files below. Sorted by name.
     */
    private static Comparator<File> directoryFirstComparator = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            boolean isFirstDir = first.isDirectory();
            boolean isSecondDir = second.isDirectory();

            if (isFirstDir && !isSecondDir) {
                return -1;
            }
            if (!isFirstDir && isSecondDir) {
                return 1;
            }

            return first.compareTo(second);
        }
    };
    private static Comparator<File> nameComparator = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            // Lowercasing makes the comparison case-insensitive: "b.txt" and "A.txt" compare as
            // "b.txt" against "a.txt", so A.txt comes first.
            return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
        }
    };
    private static Comparator<File> nameDescComparator = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            return -1 * nameComparator.compare(first, second);
        }
    };
    private static Comparator<File> dateComparator = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            // lastModified returns 0 for a file that no longer exists or cannot be read, which
            // places such a file first in ascending order.
            return Long.compare(first.lastModified(), second.lastModified());
        }
    };
    private static Comparator<File> dateDescComparator = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            return -1 * dateComparator.compare(first, second);
        }
    };
    private static Comparator<File> sizeComparator = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            // Directories count as size 0, so they sort among empty files rather than by
            // File.length, which gives no meaningful size for a directory.
            long l1 = first.isDirectory() ? 0l : first.length();
            long l2 = second.isDirectory() ? 0l : second.length();
            return Long.compare(l1, l2);
        }
    };
    private static Comparator<File> sizeDescComparator = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            return -1 * sizeComparator.compare(first, second);
        }
    };

    /**
     * Collections.sort is stable, so files that compare equal, such as two files of the same size,
     * keep the order they arrived in.
     */
    public static void sort(List<File> files) {
        SortOrder sortOrder = SortOrderSettings.getSortOrder();

        switch (sortOrder) {
            case DEFAULT:
                Collections.sort(files, directoryFirstComparator);
                break;
            case NAME_ASC:
                Collections.sort(files, nameComparator);
                break;
            case NAME_DESC:
                Collections.sort(files, nameDescComparator);
                break;
            case DATE_ASC:
                Collections.sort(files, dateComparator);
                break;
            case DATE_DESC:
                Collections.sort(files, dateDescComparator);
                break;
            case SIZE_ASC:
                Collections.sort(files, sizeComparator);
                break;
            case SIZE_DESC:
                Collections.sort(files, sizeDescComparator);
                break;
        }
    }
}
