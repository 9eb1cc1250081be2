/*
 * Runs every download operation as an Android started service: each request or system event
 * arrives as an intent in onStartCommand, which dispatches on its action to start, restart, pause,
 * resume or remove stored items and to react to network, battery, settings and job changes. Items
 * live in the DownloadStore, and running ones also hold an AbstractDownload controller in
 * activeControllers. A controller reports through update, which sends a finished intent back into
 * onStartCommand. There the item is settled, resumeQueued refills free slots, and stopIfIdle stops
 * the service once no controller is left. Inner battery, connectivity and notification helpers
 * share this state.
 */
package valnonix.apps.vd.download;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import valnonix.apps.libcommon.fileops.FileDeleter;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.net.NetworkState;
import valnonix.apps.libcommon.rating.RateUsPrefs;
import valnonix.apps.libcommon.storage.StorageManager;
import valnonix.apps.libcommon.device.AlarmHolder;
import valnonix.apps.libcommon.device.VibratorHelper;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.data.store.DownloadStore;
import valnonix.apps.vd.util.BatteryState;
import valnonix.apps.vd.util.NetworkChecker;
import valnonix.apps.vd.download.DownloadActions.DownloadAction;
import valnonix.apps.vd.download.DownloadActions.ResultCode;
import valnonix.apps.vd.dm.download.AbstractDownload;
import valnonix.apps.vd.dm.download.DownloadTask;
import valnonix.apps.vd.dm.download.progress.DownloadProgress;
import valnonix.apps.vd.dm.job.OnBatteryChargedJobService;
import valnonix.apps.vd.dm.job.OnConnectionAvailableJob;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.dm.download.sort.DownloadedComparator;
import valnonix.apps.vd.dm.notification.FinishNotificationBuilder;
import valnonix.apps.vd.dm.notification.ErrorNotificationBuilder;
import valnonix.apps.vd.dm.notification.NotificationContext;
import valnonix.apps.vd.dm.notification.ProgressNotificationBuilder;
import valnonix.apps.vd.dm.notification.NotificationSink;
import valnonix.apps.vd.dm.notification.SynchronizedNotificationSink;
import valnonix.apps.vd.dm.notification.TimeIntervalNotifier;
import valnonix.apps.vd.dm.notification.impl.ErrorNotification;
import valnonix.apps.vd.dm.notification.impl.FinishNotification;
import valnonix.apps.vd.dm.notification.impl.NotificationIntents;
import valnonix.apps.vd.dm.notification.impl.OreoErrorNotification;
import valnonix.apps.vd.dm.notification.impl.OreoFinishNotification;
import valnonix.apps.vd.dm.notification.impl.OreoProgressNotification;
import valnonix.apps.vd.dm.notification.impl.ProgressNotification;
import valnonix.apps.vd.dm.status.DownloadBroadcaster;
import valnonix.apps.vd.dm.status.ErrorMessages;
import valnonix.apps.vd.common.AppSettings;

/**
 * Download service.<br>
 * All downloads are started, restarted, paused, resumed and removed here.
 *
 * @see valnonix.apps.vd.download.DownloadActions
 */
public class DownloadService extends Service implements Observer {

    private static final String logTag = "DownloadService";

    private StoragePermissionChecker storagePermissionChecker;

    /**
     * Start id of the latest onStartCommand call, kept for stopSelf(int). It is set to null once
     * the service has asked to stop, so later idle checks do nothing until the next command
     * arrives.
     */
    private Integer lastStartId;

    //region Dependencies

    private DownloadStore downloadRepository = DaoFactory.getDownloadStore();
    /**
     * Running controllers keyed by download id. createController compares its size with
     * AppSettings.getMaxActiveDownloads(). An empty map is what lets stopIfIdle stop the service
     * and restoreDownloads run.
     */
    private Map<Long, AbstractDownload> activeControllers = new HashMap<>(4);
    private DownloadBroadcaster downloadBroadcaster;
    private AlarmHolder alarmScheduler;

    /**
     * Orders the list that resumeQueued walks, so this comparator decides which queued items get
     * the free slots.
     */
    private DownloadedComparator downloadComparator = new DownloadedComparator();

    //endregion

    private ConnectivityController connectivityController = new ConnectivityController();
    private BatteryController batteryController = new BatteryController();
    private ForegroundResumer foregroundResumer = new ForegroundResumer();
    private NotificationController notificationController = new NotificationController();

    //region Overrides

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(logTag);

        // Objects that need the service as a Context are created here rather than at field
        // initialisation, before the receivers are registered.
        alarmScheduler = new AlarmHolder(this);
        downloadBroadcaster = new DownloadBroadcaster(this);
        storagePermissionChecker = new StoragePermissionChecker(this);

        connectivityController.register();
        batteryController.register();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag);

        // Unregistering also broadcasts any job id a controller still holds through
        // sendJobScheduled, then clears it.
        connectivityController.unregister();
        batteryController.unregister();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Remembered so that stopIfIdle, here or after a later finished indication, stops with the
        // newest start id.
        lastStartId = startId;

        // On Android O and later the service is put in the foreground on every command, with
        // notification id 500, before any request is handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationController.startForegroundService(this);
        }

        // The system passes a null intent when it recreates a START_STICKY service after killing
        // it, so stored items are restored instead of a request being handled.
        if (intent == null) {
            new StringBuilder("Restoring ").append(logTag).append(" after system kill");
            Logger.info(logTag);
            restoreDownloads();
        }
        else {
            DownloadAction action = DownloadActions.actionFromName(intent.getAction());

            Bundle param = intent.getExtras();
            switch (action) {
                case DOWNLOAD_START_REQ: {
                    String filename = param.getString("FILEPATH_PARAM");
                    String url = param.getString("URL_PARAM");
                    try {
                        // A URL already in the store is not added again: the existing item's id is
                        // reported as started and nothing is queued.
                        if (downloadRepository.containsUrl(url)) {
                            DownloadItem item = downloadRepository.getDownloadByUrl(url);
                            downloadBroadcaster.sendStarted(ResultCode.OK, item.id);
                        }
                        else {
                            // applyConditions may park the new item with state 16 and an error
                            // before resumeQueued runs; in that case it is stored but not started.
                            DownloadItem item = new DownloadItem(filename, url);
                            downloadRepository.addDownload(item);
                            applyConditions(item);
                            resumeQueued();
                            downloadBroadcaster.sendStarted(ResultCode.OK, item.id);
                        }
                    }
                    catch (Exception e) {
                        // Any failure, including a missing extra, ends in a NOK reply. Unlike the
                        // other replies, this start response carries no download id.
                        Logger.exception(logTag);
                        downloadBroadcaster.context.sendBroadcast(
                                DownloadBroadcaster.createStatusIntent(DownloadActions.ACTION_DOWNLOAD_START_RESP, ResultCode.NOK));
                    }
                    break;
                }
                case DOWNLOAD_RESTART_REQ: {
                    // A restart deletes the item and its file and stores a fresh item for the same
                    // path and URL, so it gets a new id and starts from nothing.
                    long downloadId = param.getLong("DOWNLOAD_ID_PARAM");
                    try {
                        DownloadItem item = downloadRepository.getDownload(downloadId);
                        removeDownload(item);
                        DownloadItem restarted = new DownloadItem(item.filePath, item.url);
                        downloadRepository.addDownload(restarted);
                        applyConditions(restarted);
                        // startIfAllowed is called for the new item itself rather than
                        // resumeQueued. The item starts only if it is queued and a controller slot
                        // is free.
                        startIfAllowed(restarted);
                        // The reply carries the id of the removed item, not the new one.
                        downloadBroadcaster.sendRestarted(ResultCode.OK, downloadId);
                    }
                    catch (Exception e) {
                        Logger.exception(logTag);
                        downloadBroadcaster.sendRestarted(ResultCode.NOK, downloadId);
                    }
                    break;
                }
                case DOWNLOAD_REMOVE_REQ: {
                    long downloadId = param.getLong("DOWNLOAD_ID_PARAM");
                    try {
                        DownloadItem item = downloadRepository.getDownload(downloadId);
                        removeDownload(item);
                        // The removed item may have freed a controller slot, so queued items get
                        // the chance to start.
                        resumeQueued();
                        downloadBroadcaster.sendRemoved(ResultCode.OK, downloadId);
                    }
                    catch (Exception e) {
                        Logger.exception(logTag);
                        downloadBroadcaster.sendRemoved(ResultCode.NOK, downloadId);
                    }
                    break;
                }
                case DOWNLOAD_PAUSE_REQ: {
                    long downloadId = param.getLong("DOWNLOAD_ID_PARAM");
                    try {
                        final DownloadItem item = downloadRepository.getDownload(downloadId);
                        // Only queued or downloading items can be paused; any other state gets a
                        // NOK reply.
                        if (item.isQueued() || item.isDownloading()) {
                            final AbstractDownload download = findController(item.id);
                            // A running controller is paused only when its canStart reports true.
                            // The controller leaves the map and the stored status becomes 4 at
                            // once. The worker is then stopped on a DownloadRestarter thread,
                            // whose default state 4 and error 0 match this stored status.
                            if (download != null && download.canStart()) {
                                removeController(item.id);
                                downloadRepository.setStatus(item.id, 4);
                                notificationController.cancelProgressNotification(downloadId);
                                new DownloadRestarter(download).start();
                                // The slot freed by the paused controller is handed to the next
                                // queued item.
                                resumeQueued();
                                downloadBroadcaster.sendPaused(ResultCode.OK, downloadId);
                            }
                            else if (item.isQueued()) {
                                downloadRepository.setStatus(item.id, 4);
                                downloadBroadcaster.sendPaused(ResultCode.OK, downloadId);
                            }
                            else {
                                // A downloading item whose controller cannot restart is left
                                // running, and the caller is told that pause is not supported.
                                downloadBroadcaster.sendPaused(ResultCode.PAUSE_NOT_SUPPORTED, downloadId);
                            }
                        }
                        else {
                            downloadBroadcaster.sendPaused(ResultCode.NOK, downloadId);
                        }
                    }
                    catch (Exception e) {
                        Logger.exception(logTag);
                        downloadBroadcaster.sendPaused(ResultCode.NOK, downloadId);
                    }
                    break;
                }
                case DOWNLOAD_RESUME_REQ: {
                    long downloadId = param.getLong("DOWNLOAD_ID_PARAM");
                    try {
                        final DownloadItem item = downloadRepository.getDownload(downloadId);
                        // tryStart accepts only paused or failed items, and its OK or NOK result
                        // is sent back unchanged.
                        ResultCode resultCode = tryStart(item);
                        downloadBroadcaster.sendResumed(resultCode, downloadId);
                    }
                    catch (Exception e) {
                        Logger.exception(logTag);
                        downloadBroadcaster.sendResumed(ResultCode.NOK, downloadId);
                    }
                    break;
                }
                case DOWNLOAD_ON_APPLICATION_START: {
                    // restoreDownloads returns at once when controllers already exist, so a
                    // repeated application start does not restart them.
                    restoreDownloads();
                    // Retries downloads stopped by a lost connection once the network allows
                    // downloading.
                    connectivityController.onConnectionFailureRetries();
                    // init retries battery-parked items only when the battery is not draining.
                    batteryController.init();
                    break;
                }
                case DOWNLOAD_ON_APPLICATION_ENTER_FOREGROUND: {
                    // Returning to the foreground retries connection-lost items when downloading
                    // is possible, and also items with a permission error.
                    connectivityController.onConnectionFailureRetries();
                    foregroundResumer.resumeAllOnForeground();
                    break;
                }
                case DOWNLOAD_INTERNAL_FINISHED_IND: {
                    // A snapshot built by update from the controller's getters, not the stored
                    // item. Its state is the controller's state at the moment it notified.
                    DownloadItem download = (DownloadItem) param.get("DOWNLOAD_PARAM");

                    // Read before the completed item is removed from the store below. Reading it
                    // later would make every completed download look unplanned and suppress its
                    // finish notification. An item already deleted by a remove request counts as
                    // unplanned, so no notification is shown for it.
                    boolean isDownloadPlanned = downloadRepository.containsDownload(download.id);

                    if (download.isStopped()) {
                        if (download.isCompleted()) {
                            // A completed file is passed to the media store scanner and the item
                            // is deleted from the store.
                            MyApplication.getInstance().getMediaStoreHelper().scanPath(download.filePath);

                            downloadRepository.removeDownload(download.id);
                            // Each completed download adds one to the stored positive action
                            // count; for example, a count of 4 becomes 5.
                            RateUsPrefs rateUsPrefs = new RateUsPrefs();
                            rateUsPrefs.prefs.edit()
                                    .putLong("POSITIVE_ACTION_KEY", rateUsPrefs.getPositiveActionCount() + 1L)
                                    .apply();
                        }
                        else if (download.isConnectionLost()) {
                            // handleConnectionLost either pauses everything for the network or
                            // sets an alarm to retry later.
                            connectivityController.handleConnectionLost();
                        }

                        // The finished broadcast is sent for every stopped snapshot, whatever its
                        // result.
                        Intent finishedIntent = new Intent(DownloadActions.ACTION_DOWNLOAD_FINISHED_IND);
                        finishedIntent.putExtra("DOWNLOAD_ID_PARAM", download.id);
                        downloadBroadcaster.context.sendBroadcast(finishedIntent);
                    }

                    // Cleared for every indication, whether or not the snapshot reports a stopped
                    // state.
                    notificationController.cancelProgressNotification(download.id);
                    removeController(download.id);

                    // Both conditions are needed: the item was in the store when the indication
                    // arrived, and the snapshot is stopped. showDoneNotification then posts only
                    // for completed or failed items.
                    if (isDownloadPlanned && download.isStopped()) {
                        notificationController.showDoneNotification(download);
                    }

                    // The freed slot goes to the next queued item before the idle check, so the
                    // service stops only when nothing was started.
                    resumeQueued();
                    stopIfIdle();
                    break;
                }
                case DOWNLOAD_NOTIFICATIONS_NEW_SETTINGS_IND: {
                    notificationController.refreshNotifications();
                    break;
                }
                case DOWNLOAD_BATTERY_NEW_SETTINGS_IND: {
                    batteryController.onChargerStateChanged();
                    break;
                }
                case DOWNLOAD_BATTERY_CHARGER_STATE_CHANGE_IND: {
                    batteryController.onChargerStateChanged();
                    break;
                }
                case DOWNLOAD_CONNECTIVITY_CHANGE_IND: {
                    connectivityController.onNetworkChanged();
                    break;
                }
                case DOWNLOAD_CONNECTIVITY_NEW_SETTINGS_IND: {
                    connectivityController.onNetworkSettingsChange();
                    break;
                }
                case DOWNLOAD_RESTORE_CONNECTION_LOST_DOWNLOADS_IND: {
                    connectivityController.onConnectionFailureRetries();
                    break;
                }
                case DOWNLOAD_SCHEDULED_JOB_SHUTDOWN_IND: {
                    final int jobId = param.getInt("SCHEDULED_JOB_ID_PARAM");
                    // A job id is matched against the connectivity job only on Android N and
                    // later, and against the battery job only on O and later. Any other id is
                    // ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && jobId == OnConnectionAvailableJob.getJobId()) {
                        // On shutdown, the connectivity job pauses waiting items without forcing a
                        // reschedule and the battery job pauses for battery. Both then forget
                        // their job id.
                        connectivityController.onJobShutdown();
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && jobId == OnBatteryChargedJobService.getJobId()) {
                        batteryController.onJobShutdown();
                    }
                    break;
                }
                case DOWNLOAD_SCHEDULED_JOB_START_IND: {
                    final int jobId = param.getInt("SCHEDULED_JOB_ID_PARAM");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && jobId == OnConnectionAvailableJob.getJobId()) {
                        // Starting a job re-checks current conditions and records the job id, so
                        // onDestroy can hand it on.
                        connectivityController.onJobStart(jobId);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && jobId == OnBatteryChargedJobService.getJobId()) {
                        batteryController.onJobStart(jobId);
                    }
                    break;
                }
                default: {
                    new StringBuilder("Wrong msg type received: ").append(action.name());
                    Logger.error(logTag);
                    break;
                }
            }
        }

        // Every command ends with an idle check, so a command that leaves no controller running
        // stops the service.
        stopIfIdle();

        // START_STICKY asks the system to recreate the service after a kill, delivering the null
        // intent handled above.
        return START_STICKY;
    }

    /**
     * stopSelf(int) stops the service only if no newer start id has arrived since, so a command
     * received meanwhile keeps it alive.
     */
    private void stopIfIdle() {
        if (lastStartId != null && !hasControllers()) {
            stopSelf(lastStartId);
            lastStartId = null;
        }
    }

    //endregion

    //region Download handling logic

    private ResultCode tryStart(DownloadItem item) {
        // Items that are neither paused nor failed are refused with NOK and left untouched.
        ResultCode resultCode;
        if (isRetryable(item)) {
            resultCode = startNow(item);
        }
        else {
            resultCode = ResultCode.NOK;
        }

        return resultCode;
    }

    private ResultCode startNow(DownloadItem download) {
        // The item is marked queued in the store and in memory first. This lets the checks in
        // applyConditions override that state, and lets resumeQueued see the item as startable.
        markQueued(download);
        notificationController.cancelDoneNotification(download.id);
        applyConditions(download);
        // OK only means the item was queued. Whether it runs now depends on applyConditions and on
        // free controller slots.
        resumeQueued();

        return ResultCode.OK;
    }

    private static boolean isRetryable(DownloadItem item) {
        return item.isPaused() || item.isFailed();
    }

    private static final class ActiveDownloadChecker
    {
        public static boolean isActive(DownloadItem item) {
            return item.isQueued() || item.isDownloading();
        }
    }

    /**
     * Starts queued items most downloaded first until a start is refused.
     */
    private void resumeQueued() {
        // getCompletedDownloads supplies the candidates, which are sorted in place with
        // downloadComparator.
        List<DownloadItem> completed = downloadRepository.getCompletedDownloads();
        Collections.sort(completed, downloadComparator);

        for (DownloadItem item : completed) {
            // Items that already run are skipped, so they do not count as refusals.
            if (hasController(item.id)) {
                continue;
            }

            // startIfAllowed returns false both for an item that is not queued and when no
            // controller slot is free, and either case ends the loop.
            if (!startIfAllowed(item)) {
                break;
            }
        }
    }

    /**
     * Returns true only after a controller was created and started; the progress notification is
     * posted right after the start.
     */
    private boolean startIfAllowed(DownloadItem item) {
        if (!item.isQueued()) {
            return false;
        }

        DownloadTask controller = createController(item);
        if (controller != null) {
            controller.start();
            notificationController.showProgressNotification(item);
            return true;
        }

        return false;
    }

    private final class ForegroundResumer {
        /**
         * Retries items with a permission error that the store reports ready. tryStart still
         * accepts them only if they are also paused or failed.
         */
        public final void resumeAllOnForeground() {
            for (DownloadItem item : downloadRepository.getAllDownloads()) {
                if (item.isPermissionError() && DownloadStore.isReady(item)) {
                    tryStart(item);
                }
            }
        }
    }

    /**
     * Cancels a download off the main thread, waits for its worker, then deletes the stored item,
     * the file (unless a restart stored its URL again) and the notifications once the worker can
     * no longer write.
     */
    private class DownloadStopWaiter extends Thread {
        private final String logTag = DownloadStopWaiter.class.getSimpleName();

        private AbstractDownload download;

        DownloadStopWaiter(AbstractDownload download) {
            this.download = download;
        }

        @Override
        public void run() {
            try {
                download.cancel();
                download.workerThread.join();
                new StringBuilder("Download ").append(download.getId()).append(" stopped");
                Logger.debug(logTag);
            }
            catch (Exception e) {
                e.getMessage();
                Logger.exception(logTag);
            }

            // Reached whether or not cancel and join succeeded, so the item, file and
            // notifications are cleared either way.
            downloadRepository.removeDownload(download.getId());

            // A restart stores a new item for the same URL and file by now: that file is its own
            if (!downloadRepository.containsUrl(download.getUrl())) {
                FileDeleter fileDeleter = new FileDeleter(download.getFilePath());
                fileDeleter.execute();
            }

            // Cancelled again after the worker ends, since it may have posted a notification while
            // stopping.
            notificationController.cancelNotifications(download.getId());
        }
    }

    /**
     * Stops a running download with a given state and error code on its own thread and waits for
     * the worker. The stored item and file stay in place, so the download can be resumed.
     */
    private class DownloadRestarter extends Thread {
        private final String logTag = DownloadRestarter.class.getSimpleName();

        private AbstractDownload download;
        private int state;
        private int errorCode;

        DownloadRestarter(AbstractDownload download, int state, int errorCode) {
            this.download = download;
            this.state = state;
            this.errorCode = errorCode;
        }

        DownloadRestarter(AbstractDownload download) {
            // Defaults to state 4 and error 0, the status the pause request writes to the store.
            this(download, 4, 0);
        }

        @Override
        public void run() {
            try {
                // stopWithError hands the new state and error to the controller before the join
                // waits for its worker to end.
                download.stopWithError(state, errorCode);
                download.workerThread.join();
                new StringBuilder("Download ").append(download.getId()).append(" stopped, new state: ").append(state)
                        .append(", errorCode: ").append(errorCode);
                Logger.debug(logTag);
            }
            catch (Exception e) {
                e.getMessage();
                Logger.exception(logTag);
            }

            // Cancelled after the join, so a progress notification posted by the ending worker
            // does not stay on screen.
            notificationController.cancelProgressNotification(download.getId());
        }
    }

    //endregion

    //region Implementation details

    private void removeDownload(DownloadItem item) {
        // The controller leaves the map at once, freeing its slot for resumeQueued, while a
        // DownloadStopWaiter thread stops its worker.
        AbstractDownload download = removeController(item.id);

        if (download != null) {
            DownloadStopWaiter waiter = new DownloadStopWaiter(download);
            waiter.start();
        }

        // The item and file are deleted here right away, and again by the stop waiter after the
        // worker ends (unless a restart reuses them), so a file written meanwhile is also removed.
        downloadRepository.removeDownload(item);

        FileDeleter fileDeleter = new FileDeleter(item.filePath);
        fileDeleter.execute();

        notificationController.cancelNotifications(item.id);
    }

    private DownloadTask createController(DownloadItem download) {
        // With a limit of 3 and three running controllers, a fourth item gets null and stays
        // queued.
        if (activeControllers.size() >= AppSettings.getMaxActiveDownloads()) {
            return null;
        }

        // A second controller for the same id is refused, so the map keeps at most one controller
        // per download.
        if (hasController(download.id)) {
            return null;
        }

        // The controller is stored under its own getId(), built from download.id, with the
        // configured connection count and this service passed in.
        final DownloadTask controller = new DownloadTask(download.id, download.url, download.filePath, AppSettings.getMaxConnections(), DownloadService.this);
        activeControllers.put(controller.getId(), controller);

        return controller;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Called by an observed controller on whatever thread notifies it. The snapshot is sent
        // back as an intent, so the handling in onStartCommand runs on the service's main thread.
        AbstractDownload controller = (AbstractDownload) observable;
        DownloadItem item = new DownloadItem(controller.getId(), controller.getState(), controller.getErrorCode(), controller.getFilePath(), controller.getUrl(), controller.getDownloadedBytes(), controller.getTotalSize());

        DownloadController downloadController = new DownloadController();
        Intent intent = new Intent(DownloadActions.ACTION_DOWNLOAD_INTERNAL_FINISHED_IND, null, downloadController.context, DownloadService.class);
        intent.putExtra("DOWNLOAD_PARAM", item);
        // startService with an explicit component re-enters onStartCommand with
        // ACTION_DOWNLOAD_INTERNAL_FINISHED_IND.
        downloadController.startService(intent);
    }

    private AbstractDownload findController(long id) {
        return activeControllers.get(id);
    }

    private boolean hasController(long id) {
        return findController(id) != null;
    }

    /**
     * Returns null when no controller is registered for the id, so callers check before stopping a
     * worker.
     */
    private AbstractDownload removeController(long id) {
        AbstractDownload download = activeControllers.get(id);
        activeControllers.remove(id);
        return download;
    }

    private boolean hasControllers() {
        return activeControllers.size() > 0;
    }

    private void restoreDownloads() {
        // Skipped while any controller runs, so restoring cannot start a second controller for an
        // item that is already running.
        if (hasControllers()) {
            return;
        }

        List<DownloadItem> downloads = downloadRepository.getAllDownloads();
        for (DownloadItem item : downloads) {
            switch (item.state) {
                // Items stored in state 2 are queued again when the store reports them ready.
                // Otherwise they are set to 16 with error 1008 and their file is deleted.
                case 2: {
                    if (DownloadStore.isReady(item)) {
                        startNow(item);
                    }
                    else {
                        downloadRepository.setStatusAndError(item.id, 16, 1008);
                        FileDeleter deleter = new FileDeleter(item.filePath);
                        deleter.execute();
                    }
                    break;
                }
                // Items in state 8 are dropped from the store; other states are left as they are.
                case 8: {
                    downloadRepository.removeDownload(item);
                    break;
                }
            }
        }
    }

    /**
     * Each check may overwrite the state set by the one before it. For example, when offline and
     * on a draining battery the item ends with error 2005, but both the connection job and the
     * charging job are scheduled.
     */
    private void applyConditions(DownloadItem download) {
        pauseIfOffline(download);
        pauseIfBatteryLow(download);
        pauseIfNoStorageAccess(download);
        // Posts a finish or error notification only if the item is completed or failed after the
        // checks.
        notificationController.showDoneNotification(download);
    }

    /**
     * State 1 is written to both the store and the in-memory item, so later checks on this object
     * see it as queued.
     */
    private void markQueued(DownloadItem download) {
        downloadRepository.setStatus(download.id, 1);
        download.setState(1, 0);
    }

    /**
     * Sets state 16 with error 2004 and schedules the connection job when NetworkChecker reports
     * that downloading is not possible.
     */
    private void pauseIfOffline(DownloadItem download) {
        if (!NetworkChecker.canDownload()) {
            downloadRepository.setStatusAndError(download.id, 16, 2004);
            download.setState(16, 2004);
            ConnectivityController.scheduleConnectionJob();
        }
    }

    /**
     * Sets state 16 with error 2005 and schedules the charging job when the battery is draining.
     */
    private void pauseIfBatteryLow(DownloadItem download) {
        if (BatteryState.isDraining()) {
            downloadRepository.setStatusAndError(download.id, 16, 2005);
            download.setState(16, 2005);
            BatteryController.scheduleChargingJob();
        }
    }

    private void pauseIfNoStorageAccess(DownloadItem download) {
        // Only items saved to a path StorageManager reports as internal need the permission. No
        // job is scheduled; ForegroundResumer retries these errors when the application returns to
        // the foreground.
        if (!storagePermissionChecker.hasStoragePermission() && new StorageManager(MyApplication.getInstance()).isInternalPath(download.filePath)) {
            downloadRepository.setStatusAndError(download.id, 16, 2006);
            download.setState(16, 2006);
        }
    }

    //endregion

    private final class BatteryController {

        //region properties

        int batteryJobId = -1;

        //endregion

        //region monitors

        BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
            // Reacts only to a draining battery; a recovering battery is not checked by this
            // receiver.
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_BATTERY_CHANGED is sticky, so registering delivers its last value at
                // once, and that first delivery is skipped.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                if (BatteryState.isDraining()) {
                    pauseForBattery();
                }
            }
        };

        /**
         * Registered for both power connected and power disconnected on Android O and later, and
         * runs the full charger check for either one.
         */
        BroadcastReceiver powerConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) {
                    return;
                }
                onChargerStateChanged();
            }
        };

        //endregion

        //region events

        final void init() {
            // A draining battery leaves battery-parked items as they are.
            if (!BatteryState.isDraining()) {
                onBatterySettingsChanged();
            }
        }

        final void onChargerStateChanged() {
            if (BatteryState.isDraining()) {
                pauseForBattery();
            }
            else {
                onBatterySettingsChanged();
            }
        }

        /**
         * Also the path taken whenever the charger check finds the battery not draining.
         */
        final void onBatterySettingsChanged() {
            for (DownloadItem download : DownloadService.this.downloadRepository.getAllDownloads()) {
                // Retries items with a battery-low error that the store reports ready.
                if (download.isBatteryLow() && DownloadStore.isReady(download)) {
                    DownloadService.this.tryStart(download);
                }
            }
        }

        /**
         * A second start without a shutdown in between is logged as a warning, and the new id
         * replaces the old one.
         */
        final void onJobStart(int jobId) {
            onChargerStateChanged();
            if (batteryJobId != -1) {
                Logger.warn(logTag);
            }
            batteryJobId = jobId;
        }

        /**
         * The end of the charging job parks waiting items again, and pauseForBattery schedules a
         * new job if any were found.
         */
        final void onJobShutdown() {
            pauseForBattery();
            batteryJobId = -1;
        }

        //endregion

        //region operations

        final void register() {
            // The same receiver is registered with two filters; a single unregisterReceiver call
            // removes both registrations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(powerConnectionReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
                registerReceiver(powerConnectionReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
            }
            registerReceiver(batteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        final void unregister() {
            if (batteryJobId != -1) {
                downloadBroadcaster.sendJobScheduled(batteryJobId);
                batteryJobId = -1;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                unregisterReceiver(powerConnectionReceiver);
            }
            unregisterReceiver(batteryChangedReceiver);
        }

        final void pauseForBattery() {
            boolean chargeJobNeeded = false;
            for (DownloadItem download : DownloadService.this.downloadRepository.getAllDownloads()) {
                if (download.isWaiting()) {
                    final AbstractDownload controller = DownloadService.this.findController(download.id);
                    // As with the pause request, a running controller is stopped only when
                    // canStart reports true. Its worker is stopped with state 16 and error 2005,
                    // the same pair written to the store.
                    if (controller != null && controller.canStart()) {
                        DownloadService.this.removeController(download.id);
                        DownloadService.this.downloadRepository.setStatusAndError(download.id, 16, 2005);
                        DownloadService.this.notificationController.cancelProgressNotification(download.id);
                        DownloadRestarter downloadRestarter = new DownloadRestarter(controller, 16, 2005);
                        downloadRestarter.start();
                    }
                    else if (!download.isDownloading()) {
                        DownloadService.this.downloadRepository.setStatusAndError(download.id, 16, 2005);
                    }

                    // Any waiting item, stopped or not, makes a charging job necessary.
                    chargeJobNeeded = true;
                }
            }

            if (chargeJobNeeded) {
                scheduleChargingJob();
            }
        }

        //endregion

        //region extensions

        static void scheduleChargingJob() {
            // Jobs are used only on Android O and later. A draining battery schedules a job for
            // when charging, a battery reported OK schedules one with a deadline, and otherwise
            // none is scheduled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (BatteryState.isDraining()) {
                    OnBatteryChargedJobService.scheduleWhenCharging();
                }
                else if (BatteryState.isBatteryOk()) {
                    OnBatteryChargedJobService.scheduleWithDeadline();
                }
            }
        }

        //endregion

    }

    private final class ConnectivityController {

        //region properties

        NetworkState networkMonitor = new NetworkState(MyApplication.getInstance());
        /**
         * Id of the running connection job, or -1 when there is none. onJobStart sets it;
         * onJobShutdown and unregister clear it.
         */
        int connectivityJobId = -1;

        //endregion

        //region monitors

        BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
            // Registered only on Android N and later; the first sticky delivery on registration is
            // skipped.
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) {
                    return;
                }
                onNetworkChanged();
            }
        };

        //endregion

        //region events

        final void onNetworkChanged() {
            // Acts on the current network first and refreshes the stored wifi and mobile flags
            // afterwards, so handleConnectionLost compares against the state from the previous
            // change.
            handleNetworkChange(!NetworkChecker.canDownload());
            networkMonitor.refresh();
        }

        /**
         * networkMonitor's flags hold the links seen at its last refresh, while its checker
         * reports the current ones.
         */
        final void handleConnectionLost() {
            // A lost connection that follows the loss of a previously connected wifi or mobile link
            // is treated as a network loss; otherwise a retry is planned.
            if ((networkMonitor.wifiConnected && !networkMonitor.checker.isWifiConnected())
                    || (networkMonitor.mobileConnected && !networkMonitor.checker.isMobileConnected())) {
                Logger.debug(logTag);
                pauseForNetwork(true);
            }
            else {
                Logger.debug(logTag);
                // Retry the lost downloads in three minutes
                long triggerTime = System.currentTimeMillis() + 180000L;
                Intent retryIntent = new Intent(DownloadActions.ACTION_DOWNLOAD_RESTORE_CONNECTION_LOST_DOWNLOADS_IND, null, DownloadService.this, DownloadService.class);
                // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
                // so a new loss replaces the pending alarm instead of adding another.
                PendingIntent pendingIntent = PendingIntent.getService(DownloadService.this, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Type 0 is AlarmManager.RTC, wall-clock time that does not wake the device. The
                // idle-allowed exact alarm is used from Android M, the exact one from KitKat, and
                // inexact set before that. A loss at t ms sets the alarm for t + 180000 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmScheduler.alarmManager.setExactAndAllowWhileIdle(0, triggerTime, pendingIntent);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmScheduler.alarmManager.setExact(0, triggerTime, pendingIntent);
                }
                else {
                    alarmScheduler.alarmManager.set(0, triggerTime, pendingIntent);
                }
            }
        }

        /**
         * Retries connection-lost items only when NetworkChecker allows downloading now; otherwise
         * nothing changes.
         */
        final void onConnectionFailureRetries() {
            if (NetworkChecker.canDownload()) {
                Logger.debug(logTag);
                resumeConnectionInterrupted();
            }
        }

        /**
         * Unlike onNetworkChanged, a settings change does not refresh the stored wifi and mobile
         * flags.
         */
        final void onNetworkSettingsChange() {
            handleNetworkChange(!NetworkChecker.canDownload());
        }

        /**
         * Re-checks the network first, then records the job id, logging a warning if one was
         * already held.
         */
        final void onJobStart(int jobId) {
            onNetworkChanged();
            if (connectivityJobId != -1) {
                Logger.warn(logTag);
            }
            connectivityJobId = jobId;
        }

        /**
         * Pauses waiting items without forcing a new job; one is scheduled only if some item was
         * waiting.
         */
        final void onJobShutdown() {
            pauseForNetwork(false);
            connectivityJobId = -1;
        }

        private void resumeConnectionInterrupted() {
            List<DownloadItem> allDownloads = DownloadService.this.downloadRepository.getAllDownloads();
            for (DownloadItem download : allDownloads) {
                // Retries items with a connection-lost error that the store reports ready.
                // tryStart still requires them to be paused or failed.
                if (download.isConnectionLost() && DownloadStore.isReady(download)) {
                    DownloadService.this.tryStart(download);
                }
            }
        }

        //endregion

        //region operations

        final void register() {
            // The receiver is used only on Android N and later, the same versions for which
            // scheduleConnectionJob schedules a job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        final void unregister() {
            if (connectivityJobId != -1) {
                downloadBroadcaster.sendJobScheduled(connectivityJobId);
                connectivityJobId = -1;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                unregisterReceiver(connectivityReceiver);
            }
        }

        // Active downloads are always stopped here; a true argument also schedules the connection job
        final void pauseForNetwork(boolean started) {
            boolean networkJobNeeded = started;
            for (DownloadItem download : DownloadService.this.downloadRepository.getAllDownloads()) {
                if (download.isWaiting()) {
                    final AbstractDownload controller = DownloadService.this.findController(download.id);
                    // Unlike pauseForBattery, this path does not ask canStart. State 16 and error
                    // 2004 go to both the store and the stopping controller.
                    if (controller != null) {
                        DownloadService.this.removeController(download.id);
                        DownloadService.this.downloadRepository.setStatusAndError(download.id, 16, 2004);
                        DownloadService.this.notificationController.cancelProgressNotification(download.id);
                        DownloadRestarter downloadRestarter = new DownloadRestarter(controller, 16, 2004);
                        downloadRestarter.start();
                    }
                    else if (!download.isDownloading()) {
                        DownloadService.this.downloadRepository.setStatusAndError(download.id, 16, 2004);
                    }

                    networkJobNeeded = true;
                }
            }

            if (networkJobNeeded) {
                scheduleConnectionJob();
            }
        }

        /**
         * A down network parks waiting items; an available one retries connection-lost items.
         */
        final void handleNetworkChange(boolean isNetworkDown) {
            if (isNetworkDown) {
                pauseForNetwork(false);
            }
            else {
                resumeConnectionInterrupted();
            }
        }

        //endregion

        //region extensions

        static void scheduleConnectionJob() {
            // Before Android N no connection job is scheduled, so the call does nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                OnConnectionAvailableJob.scheduleOnConnection();
            }
        }

        //endregion

    }

    /**
     * Ids derive from the download id. Download 7 uses 1007 for progress and 2007 for both its
     * finish and error notifications, so one replaces the other. The foreground notification uses
     * 500.
     */
    private final class NotificationController {

        //region properties

        private FinishNotificationBuilder doneNotifier;
        private ErrorNotificationBuilder errorNotifier;
        private ProgressNotificationBuilder progressNotifier;

        NotificationContext channelHelper;
        /**
         * Every post and cancel goes through this sink, which wraps the platform
         * NotificationManager together with ActiveNotificationSync.
         */
        private NotificationSink notificationQueue;

        //endregion

        //region events

        public final boolean showProgressNotification(DownloadItem download) {
            // Posts only when progress notifications are enabled and the item is queued or
            // downloading. The return value tells ActiveNotificationSync whether anything was
            // posted.
            if (AppSettings.isShowProgressNotification() && ActiveDownloadChecker.isActive(download)) {
                // The long id is cast to int before the offset is added: id 7 gives notification
                // 1007.
                int notificationId = (int) download.id + 1000;
                Notification notification = progressNotifier
                        .setNotificationId(notificationId)
                        .setTitle(download.key)
                        .setPending(download.isQueued())
                        .setPercent(DownloadProgress.getPercent(download))
                        .build();
                postNotification(notificationId, notification);
                return true;
            }
            return false;
        }

        public final void cancelProgressNotification(long downloadId) {
            cancelNotification((int) downloadId + 1000);
        }

        public final void showDoneNotification(DownloadItem download) {
            // A completed item posts a finish notification and a failed one an error notification,
            // each only when its setting is on and both under id + 2000.
            if (AppSettings.isShowFinishNotification() && download.isCompleted()) {
                Notification notification = buildDoneNotification(download);
                postNotification((int) download.id + 2000, notification);
            }
            if (AppSettings.isShowErrorNotification() && download.isFailed()) {
                Notification notification = buildErrorNotification(download);
                postNotification((int) download.id + 2000, notification);
            }

            // Vibration happens here only up to Android 7.1 (N_MR1); on later versions this method
            // does not vibrate.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                boolean vibration = AppSettings.isVibrateOnFinish() && download.isCompleted();
                if (vibration) {
                    VibratorHelper vibrator = new VibratorHelper(MyApplication.getInstance());
                    vibrator.vibrate();
                }
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                boolean vibration = AppSettings.isVibrateOnError() && download.isFailed();
                if (vibration) {
                    VibratorHelper vibrator = new VibratorHelper(MyApplication.getInstance());
                    vibrator.vibrate();
                }
            }
        }

        public final void cancelDoneNotification(long downloadId) {
            cancelNotification((int) downloadId + 2000);
        }

        /**
         * Cancels both ids of a download, for example 1007 and 2007 for download 7.
         */
        public final void cancelNotifications(long downloadId) {
            cancelProgressNotification(downloadId);
            cancelDoneNotification(downloadId);
        }

        /**
         * Applies a changed progress setting to every stored item: when enabled, active items are
         * re-posted; when disabled, each item's progress notification is cancelled.
         */
        final void refreshNotifications() {
            if (AppSettings.isShowProgressNotification()) {
                for (DownloadItem item : DownloadService.this.downloadRepository.getAllDownloads()) {
                    showProgressNotification(item);
                }
            }
            else {
                for (DownloadItem item : DownloadService.this.downloadRepository.getAllDownloads()) {
                    cancelProgressNotification(item.id);
                }
            }
        }

        //endregion

        //region operations

        private void postNotification(int id, Notification notification) {
            notificationQueue.notify(id, notification);
        }

        private void cancelNotification(int notificationId) {
            notificationQueue.cancel(notificationId);
        }

        private Notification buildDoneNotification(DownloadItem download) {
            return doneNotifier
                    .setTitle(download.key)
                    .build();
        }

        private Notification buildErrorNotification(DownloadItem download) {
            return errorNotifier
                    .setTitle(download.key)
                    .setText(ErrorMessages.getErrorMessage(download))
                    .build();
        }

        //endregion

        NotificationController() {
            // Builders are chosen once per controller: the Oreo variants on Android O and later,
            // the older ones below.
            MyApplication app = MyApplication.getInstance();

            channelHelper = new NotificationContext(app);

            app = MyApplication.getInstance();
            progressNotifier = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new OreoProgressNotification(app)
                    : new ProgressNotification(app);
            app = MyApplication.getInstance();
            doneNotifier = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new OreoFinishNotification(app)
                    : new FinishNotification(app);
            app = MyApplication.getInstance();
            errorNotifier = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new OreoErrorNotification(app)
                    : new ErrorNotification(app);

            NotificationManager notificationManager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            ActiveNotificationSync activeSynchronizer = new ActiveNotificationSync();
            // The SynchronizedNotificationSink wraps a TimeIntervalNotifier that is given the
            // platform NotificationManager and the active checker below.
            notificationQueue = new SynchronizedNotificationSink(new TimeIntervalNotifier(notificationManager, activeSynchronizer));
        }

        @TargetApi(Build.VERSION_CODES.O)
        final void startForegroundService(Service parentService) {
            final NotificationContext helper = channelHelper;
            // The static NotificationContext.enabled flag skips channel creation after the first
            // call. The channel has low importance and no lights, vibration or badge.
            if (!NotificationContext.enabled) {
                NotificationChannel channel = new NotificationChannel("SERVICE_FOREGROUND_CHANNEL_ID", helper.context.getString(R.string.notificationDownloadServiceChannelName), NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(false);

                ((NotificationManager) helper.context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

                NotificationContext.enabled = true;
            }

            Notification notification = new Notification.Builder(helper.context, "SERVICE_FOREGROUND_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_stat_notify_foreground_service)
                    .setContentTitle(helper.context.getString(R.string.notificationDownloadServiceText))
                    .setContentIntent(NotificationIntents.createViewIntent(helper.context, "SHOW_DOWNLOAD_VIEW_PARAM"))
                    .build();

            // Repeated on every command with the same id 500.
            parentService.startForeground(500, notification);
        }

        //region inner types

        private final class ActiveNotificationSync implements NotificationSink.ActiveChecker
        {
            /**
             * Called through the sink's active checker. It re-posts progress for every active
             * stored item, cancels it for the others, and returns true if at least one progress
             * notification was posted.
             */
            @Override
            public final boolean isActive() {
                boolean isActive = false;
                final List<DownloadItem> downloads = DownloadService.this.downloadRepository.getAllDownloads();
                for (DownloadItem download : downloads) {
                    if (ActiveDownloadChecker.isActive(download)) {
                        isActive |= showProgressNotification(download);
                    }
                    else {
                        cancelProgressNotification(download.id);
                    }
                }
                return isActive;
            }
        }

        //endregion

    }

}
