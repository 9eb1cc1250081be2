/*
 * Shared logic for the platform-specific strategies. refresh fills mountedRoots through the
 * subclass's scanVolumes and records which of those roots are writable, and path queries match
 * paths against these lists. Methods that read mountedRoots call refresh first. getAllPaths and
 * isSecondaryPath instead ask the detector once and keep the answer. Root lookup picks the longest
 * listed root that contains the path.
 */
package valnonix.apps.libcommon.storage.volume.impl;

import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.storage.volume.VolumeDetector;
import valnonix.apps.libcommon.storage.volume.VolumeSource;

public abstract class BaseVolumeStrategy implements VolumeSource {
    private static final String logTag = "a";
    /**
     * Once a scan leaves this non-empty, later refresh calls return at once.
     */
    protected List<String> mountedRoots = new ArrayList<>(8);
    VolumeDetector volumeDetector;
    private List<String> allRoots;
    private List<String> writableRoots = new ArrayList<>(8);
    private List<String> secondaryRoots;

    public BaseVolumeStrategy(VolumeDetector volumeDetector) {
        this.volumeDetector = volumeDetector;
    }

    public final boolean hasVolumes() {
        return mountedRoots.size() > 0;
    }

    public final void refresh() {
        synchronized (this) {
            if (hasVolumes()) {
                return;
            }

            // Scanning reads /proc/mounts and touches files, so a call on the main thread is
            // logged as a warning but still runs.
            boolean onMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();

            if (onMainThread) {
                Logger.warn(logTag);
            }
            if (mountedRoots.isEmpty()) {
                scanVolumes();
            }
            // Reached only together with a scan, because a refresh after a successful scan returns
            // earlier.
            if (writableRoots.isEmpty()) {
                for (String root : mountedRoots) {
                    if (new File(root).canWrite()) {
                        writableRoots.add(root);
                    }
                }
            }
            Logger.debug(logTag);
        }
    }

    public final List<String> getWritablePaths() {
        refresh();
        return mountedRoots;
    }

    public final List<String> getAllPaths() {
        // Computed on the first call and reused, so volumes mounted later are not seen here.
        if (allRoots == null) {
            allRoots = volumeDetector.getKnownRoots();
        }
        return allRoots;
    }

    public final String getWritableRootFor(String path) {
        refresh();
        return findBestRoot(path, mountedRoots);
    }

    @Override
    public final String getRootFor(String path) {
        return findBestRoot(path, getAllPaths());
    }

    public final boolean hasMultipleVolumes() {
        refresh();
        return mountedRoots.size() > 1;
    }

    public final boolean isExternalPath(String path) {
        String appExternalRoot = volumeDetector.getAppExternalDir();
        // A path is external if it is the same as or under the primary app directory, any app
        // external files directory on KitKat and later, or any app media directory on Lollipop and
        // later. All of these are compared after trimming to the package-named folder.
        if (appExternalRoot != null && VolumeDetector.isSameOrSubPath(path, appExternalRoot)) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (String root : volumeDetector.getAppExternalDirs()) {
                if (VolumeDetector.isSameOrSubPath(path, root)) {
                    return true;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String root : volumeDetector.getAppMediaDirs()) {
                if (VolumeDetector.isSameOrSubPath(path, root)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean isInternalPath(String path) {
        return !isExternalPath(path);
    }

    public final boolean isSecondaryPath(String path) {
        if (secondaryRoots == null) {
            secondaryRoots = volumeDetector.getSecondaryRoots();
        }
        for (String root : secondaryRoots) {
            if (VolumeDetector.isSameOrSubPath(path, root)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        // Any other state, such as MEDIA_MOUNTED_READ_ONLY, yields true.
        return !state.equals(Environment.MEDIA_UNMOUNTED) && !state.equals(Environment.MEDIA_SHARED);
    }

    private static String findBestRoot(String path, List<String> volumes) {
        String bestVolume = FilePaths.SEPARATOR;
        for (String root : volumes) {
            // Starting from the separator, a root must be longer than it to win. With roots
            // /storage/emulated/0 and /storage/emulated/0/Android/media/p, a file in the media
            // folder yields the longer root, and a path under neither yields the separator.
            if (root.length() > bestVolume.length() && VolumeDetector.isSameOrSubPath(path, root)) {
                bestVolume = root;
            }
        }
        return bestVolume;
    }

    protected abstract void scanVolumes();
}
