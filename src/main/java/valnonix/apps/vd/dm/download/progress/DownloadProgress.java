/*
 * Turns a download item's byte counts into a fixed-scale progress pair and a percent. The counts
 * come from the download-files store when it holds files for the item's id, and otherwise from the
 * item's own downloaded and total fields; getPercent builds on getProgress.
 */
package valnonix.apps.vd.dm.download.progress;

import valnonix.apps.libcommon.math.MathUtils;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.data.store.DownloadFilesStore;
import valnonix.apps.vd.dm.download.DownloadItem;

public final class DownloadProgress {

    public static int[] getProgress(DownloadItem item) {
        DownloadFilesStore filesTable = DaoFactory.getDownloadFilesStore();
        // Both sources must give loaded at index 0 and total at index 1.
        long[] counter = (filesTable.containsFile(item.id)
                ? filesTable.countFiles(item.id)
                : new long[]{item.downloaded, item.totalBytes});
        long loaded = counter[0];
        long total = counter[1];
        // A scale of one million keeps fine resolution in an int, e.g. 250 of 1000 bytes gives
        // {250000, 1000000}; an unknown or zero total gives {0, 0}.
        int discreteMax = (total > 0) ? 1000000 : 0;
        int discreteCurrent = (total > 0) ? (int) ((loaded / (double) total) * discreteMax) : 0;

        return new int[]{discreteCurrent, discreteMax};
    }

    public static int getPercent(DownloadItem item) {
        int[] counters = getProgress(item);
        return MathUtils.percent(counters[0], counters[1]);
    }
}
