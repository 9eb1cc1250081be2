/*
 * Turns caller requests into Intents addressed to DownloadService and starts that service with
 * them. A new download first gets a unique file path under the configured download root, and that
 * path is created on disk before the start request carrying the path and URL is sent. Other
 * requests carry a download id, a scheduled job id or a charging flag as extras. The static
 * helpers read state directly from the download store rather than asking the service.
 */
package valnonix.apps.vd.download;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.files.FileTypes;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.util.UrlUtils;

public class DownloadController {
    private static final String TAG = "a";

    /**
     * Application-wide context, taken when the controller is created and used both to build and to
     * send every Intent.
     */
    public Context context = MyApplication.getInstance();

    public final void sendBatteryChargingState(final boolean isCharging) {
        Intent startIntent = new Intent(DownloadActions.ACTION_DOWNLOAD_BATTERY_CHARGER_STATE_CHANGE_IND,
                        null,
                        this.context,
                        DownloadService.class);
        startIntent.putExtra("IS_BATTERY_CHARGING_PARAM", isCharging);
        startService(startIntent);
    }

    public final void sendScheduledJobStart(final int jobId) {
        startService(buildScheduledJobIntent(DownloadActions.ACTION_DOWNLOAD_SCHEDULED_JOB_START_IND, jobId));
    }

    public final void sendScheduledJobShutdown(final int jobId) {
        startService(buildScheduledJobIntent(DownloadActions.ACTION_DOWNLOAD_SCHEDULED_JOB_SHUTDOWN_IND, jobId));
    }

    /**
     * Derives the file name from the URL, then follows the same path as startDownload.
     */
    public final void enqueueDownload(final String url) {
        startDownload(UrlUtils.resolveFileName(url), url);
    }

    /**
     * resolveFilePath runs before the Intent is sent and already creates the file or directory on
     * disk, whether or not the service later acts on the request.
     */
    public final void startDownload(final String fileName, final String url) {
        final String filePath = resolveFilePath(fileName);
        startService(buildStartIntent(DownloadActions.ACTION_DOWNLOAD_START_REQ, filePath, url));
    }

    /**
     * True whenever the store holds any download at all, not only downloads that are actively
     * transferring.
     */
    public static boolean isRunning() {
        return DaoFactory.getDownloadStore().hasDownloads();
    }

    public static List<DownloadItem> getDownloads() {
        return DaoFactory.getDownloadStore().getAllDownloads();
    }

    /**
     * From API 26 on the platform requires startForegroundService here, and the started service
     * must then promote itself to the foreground shortly afterwards.
     */
    public final void startService(final Intent startIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(startIntent);
        } else {
            this.context.startService(startIntent);
        }
    }

    private static String resolveFilePath(final String fileName) {
        final String dir = AppSettings.getDownloadDirectoryRoot();
        final String path = buildFilePath(dir, fileName);
        prepareDirectories(dir, path);
        return path;
    }

    /**
     * If uniqueFile throws, the plain join of dir, SEPARATOR and fileName is used instead, for
     * example "x.mp4" inside dir. That path may name a file that already exists.
     */
    private static String buildFilePath(final String dir, final String fileName) {
        String path;
        try {
            path = FilePaths.uniqueFile(dir, fileName).getAbsolutePath();
        } catch (final IOException e) {
            e.getMessage();
            Logger.error(TAG);
            path = dir + FilePaths.SEPARATOR + fileName;
        }
        return path;
    }

    /**
     * An m3u8 path becomes a directory, with its parents created by mkdirs. Any other path gets
     * its parent directory and then an empty file. An IOException is only logged, and the caller
     * still uses the path.
     */
    private static void prepareDirectories(final String dir, final String filePath) {
        try {
            // Playlist downloads are stored as a directory instead of a single file
            if (FileTypes.isM3u8(FilePaths.getExtension(filePath))) {
                new File(filePath).mkdirs();
            } else {
                new File(dir).mkdirs();
                new File(filePath).createNewFile();
            }
        } catch (final IOException e) {
            "Exception while creating filepath: ".concat(String.valueOf(filePath));
            Logger.critical(TAG);
        }
    }

    /**
     * Start requests carry the target path and the source URL as String extras under fixed keys.
     */
    private Intent buildStartIntent(final String action, final String filePath, final String url) {
        final Intent startIntent = new Intent(action, null, this.context, DownloadService.class);
        startIntent.putExtra("FILEPATH_PARAM", filePath);
        startIntent.putExtra("URL_PARAM", url);
        return startIntent;
    }

    /**
     * Identifies an existing download by its id, stored as a long extra.
     */
    public final Intent buildDownloadIntent(final String action, final long downloadId) {
        final Intent intent = new Intent(action, null, this.context, DownloadService.class);
        intent.putExtra("DOWNLOAD_ID_PARAM", downloadId);
        return intent;
    }

    private Intent buildScheduledJobIntent(final String action, final int jobId) {
        final Intent intent = new Intent(action, null, this.context, DownloadService.class);
        intent.putExtra("SCHEDULED_JOB_ID_PARAM", jobId);
        return intent;
    }
}
