/*
 * Finds candidate storage roots for the app: the primary external storage directory, secondary
 * volumes read from /proc/mounts, and the app's own external files and media directories trimmed
 * back to the folder named after the package. On KitKat and later, a mount counts as secondary
 * only if one of the app's non-primary external files directories lies inside it. Earlier releases
 * instead keep vold-managed FAT or /mnt mounts. Mount lists are re-read and sorted on each call,
 * and caching is left to the strategy classes.
 */
package valnonix.apps.libcommon.storage.volume;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.log.Logger;

public class VolumeDetector {
    private static final String logTag = "a";
    /**
     * Compared with the first field of a mount line, which is the device or source name, so
     * entries such as proc or tmpfs are skipped.
     */
    private static List<String> pseudoFilesystems = Arrays.asList("adb", "debugfs", "devpts", "none", "proc",
                                                                  "pstore", "rootfs", "selinuxfs", "sysfs", "tmpfs");
    public Context context;
    private final String appDirMarker;

    public VolumeDetector(Context context) {
        this.context = context.getApplicationContext();
        // The package name wrapped in separators, which stripAppSuffix searches for to find the
        // app's own folder inside a path.
        appDirMarker = FilePaths.SEPARATOR + context.getPackageName() + FilePaths.SEPARATOR;
    }

    public final String getAppExternalDir() {
        final File data = context.getExternalFilesDir(null);
        // Null when the platform gives no external files directory.
        return data != null ? stripAppSuffix(data.getAbsolutePath()) : null;
    }

    public final List<String> getAppExternalDirs() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat only one directory is known, so the list has a single element, which
            // may be null.
            return Arrays.asList(getAppExternalDir());
        }
        final List<String> paths = new ArrayList<>(8);
        // Null entries stand for volumes that are not available and are skipped.
        for (File data : context.getExternalFilesDirs(null)) {
            if (data != null) {
                paths.add(stripAppSuffix(data.getAbsolutePath()));
            }
        }
        return paths;
    }

    public final List<String> getAppMediaDirs() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new ArrayList<>();
        }
        final List<String> paths = new ArrayList<>(8);
        for (File data : context.getExternalMediaDirs()) {
            if (data != null) {
                paths.add(stripAppSuffix(data.getAbsolutePath()));
            }
        }
        return paths;
    }

    public final List<String> getKnownRoots() {
        final List<String> roots = new ArrayList<>(4);

        roots.add(Environment.getExternalStorageDirectory().getPath());
        roots.addAll(getSecondaryRoots());

        return roots;
    }

    public final List<String> getSecondaryRoots() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return findSecondaryRoots();
        } else {
            return readVfatMounts();
        }
    }

    public static boolean isSameOrSubPath(String path1, String path2) {
        File file1 = new File(path1);
        File file2 = new File(path2);
        return FilePaths.isSameOrSubPath(file1, file2);
    }

    private String stripAppSuffix(String path) {
        final int index = path.lastIndexOf(appDirMarker);
        // Example: with marker /p/ and path /storage/X/Android/data/p/files, the new length ends
        // right after p, keeping /storage/X/Android/data/p. A path without the marker is returned
        // unchanged.
        final int newLength = index == -1 ? -1 : index + appDirMarker.length() - FilePaths.SEPARATOR.length();
        return newLength != -1 ? path.substring(0, newLength) : path;
    }

    public final void addDefaultRoots(List<String> mountedRoots) {
        // Acts only on an empty list, so a list filled by an earlier scan is not extended again.
        if (!mountedRoots.isEmpty()) {
            return;
        }
        mountedRoots.addAll(getKnownRoots());
        mountedRoots.addAll(getAppMediaDirs());
    }

    private static List<String> readVfatMounts() {
        final List<String> volumes = new ArrayList<>(4);
        for (String mount : readMountLines("/proc/mounts")) {
            if (isVoldMount(mount)) {
                volumes.add(getMountPoint(mount));
            }
        }
        Collections.sort(volumes);
        return volumes;
    }

    private List<String> findSecondaryRoots() {
        final List<String> appDirs = getAppExternalDirs();
        final List<String> roots = new ArrayList<>(4);
        List<String> volumes = readNonEmulatedMounts();
        for (String volume : volumes) {
            // Index 0 is skipped because the platform lists the primary storage's directory first.
            // Each later directory lying under a mount adds that mount, so a mount matched by two
            // directories is added twice.
            for (int i = 1; i < appDirs.size(); i++) {
                if (isMatchingMount(volume, appDirs.get(i))) {
                    roots.add(volume);
                }
            }
        }
        Collections.sort(roots);
        return roots;
    }

    private static List<String> readNonEmulatedMounts() {
        final List<String> volumes = new ArrayList<>(4);
        for (String mount : readMountLines("/proc/mounts")) {
            final String point = getMountPoint(mount);
            // Excludes device-mapper devices, pseudo filesystems, secure, asec and obb areas, and
            // the primary storage mount point itself.
            final boolean isNotEmulatedMount = !mount.contains("/dev/mapper") &&
                    !pseudoFilesystems.contains(new StringTokenizer(mount, " ").nextToken()) &&
                    !isReservedMount(point) &&
                    !isPrimaryStorage(point);

            if (isNotEmulatedMount) {
                volumes.add(getMountPoint(mount));
            }
        }
        Collections.sort(volumes);
        return volumes;
    }

    /**
     * A /proc/mounts line reads device, mount point, type, options, so the second space-separated
     * token is the mount point. A line with fewer than two tokens throws NoSuchElementException.
     */
    private static String getMountPoint(String mount) {
        final StringTokenizer tokens = new StringTokenizer(mount, " ");
        tokens.nextToken();
        return tokens.nextToken();
    }

    private static boolean isPrimaryStorage(final String mountPoint) {
        final String primaryPoint = Environment.getExternalStorageDirectory().getPath();
        return primaryPoint.equals(mountPoint);
    }

    private static boolean isVoldMount(String line) {
        final String point = getMountPoint(line);
        // Requires a vold block device together with either a vfat or exfat type or a /mnt
        // anywhere in the line.
        final boolean sdcardVold = line.contains("/dev/block/vold") &&
                (isFatFilesystem(line) || line.contains("/mnt"));

        return sdcardVold &&
                !line.contains("/dev/mapper") &&
                !line.contains("tmpfs") &&
                !isReservedMount(point) &&
                !isPrimaryStorage(point);
    }

    private static boolean isMatchingMount(final String volume, final String mountPoint) {
        // The filesystem root is rejected because every path lies under it.
        final boolean isEmulation = volume.equals(FilePaths.SEPARATOR);
        return !isEmulation && isSameOrSubPath(mountPoint, volume);
    }

    private static boolean isFatFilesystem(String mountLine) {
        return mountLine.contains("vfat") || mountLine.contains("exfat");
    }

    private static boolean isReservedMount(String point) {
        return point.startsWith("/mnt/secure") ||
                point.startsWith("/mnt/asec") ||
                point.startsWith("/mnt/obb") ||
                point.endsWith("/.android_secure");
    }
	
	private static List<String> readMountLines(String procMounts) {
		final List<String> lines = new ArrayList<>(32);
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(procMounts));
			String line;

			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {
			Logger.error(logTag);
		} finally {
			try {
				// Exceptions from closing are ignored, and whatever lines were read before a
				// failure are returned, possibly none.
				reader.close();
			} catch (Exception ignored) {}
		}
		return lines;
	}
}
