/*
 * Decides whether two files lie on the same mount by mapping each one to the longest mount point
 * that prefixes its path. Mount points are read lazily from /proc/self/mountinfo into a shared
 * static list on the first lookup and reused afterwards.
 */
package valnonix.apps.libcommon.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.files.FilePaths;

/**
 * Single class, containing path information about mount points.
 */
public class MountInfo {
    private static final String logTag = "c";

    private final static List<String> mountPoints = new ArrayList<String>(32);

    protected MountInfo() {
    }

    public static boolean isSameMount(final File left, final File right) {
        return mountPointOf(left).equals(mountPointOf(right));
    }

    private static String mountPointOf(final File file) {
        loadMountPoints();

        String mountPoint = FilePaths.SEPARATOR;
        final String path = FilePaths.withTrailingSeparator(file.getAbsolutePath());
        for (final String mount : mountPoints) {
            // The longest matching prefix wins: for /storage/emulated/0/a.jpg with mounts / and
            // /storage/emulated/, the second is chosen; if nothing matches, the root separator is
            // returned.
            if (path.startsWith(mount) && (mount.length() > mountPoint.length())) {
                mountPoint = mount;
            }
        }
        return mountPoint;
    }

    private static void loadMountPoints() {
        BufferedReader reader = null;
        try {
            // Once any mount point was loaded the file is not read again; a read that added
            // nothing is retried on the next lookup.
            if ((mountPoints != null) && (mountPoints.size() > 0)) {
                return;
            }
            reader = new BufferedReader(new FileReader("/proc/self/mountinfo"));
            for (String line = reader.readLine(); null != line; line = reader.readLine()) {
                final String[] values = line.split("\\s+");
                // The fifth whitespace-separated field of a mountinfo line is the mount point;
                // shorter lines are skipped.
                if (4 < values.length) {
                    final String mountPoint = values[4];
                    mountPoints.add(FilePaths.withTrailingSeparator(mountPoint));
                }
            }
        } catch (final Exception ex) {
            Logger.warn(logTag);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final Exception ignored) {
                }
            }
        }
    }
}
