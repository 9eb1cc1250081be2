package valnonix.apps.vd.dm.download;

import android.os.Process;
import android.os.SystemClock;

import java.util.Observable;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.data.lock.Lock;
import valnonix.apps.vd.data.store.DownloadStore;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.util.NetworkChecker;

/**
 * An observable file download task that runs on its own worker thread.
 * Observers are informed through {@link AbstractDownload#notifyProgress()}.
 */
public abstract class
AbstractDownload extends Observable {
    /**
     * Shared instance state is read and written under this object's monitor, and store entries
     * under Lock.LOCK.
     */
    private static final String TAG = "a";

    private long id;

    /**
     * URL the file is downloaded from.
     */
    private String url;

    /**
     * File path of the downloaded file on the device.
     */
    private String filePath;

    /**
     * Total size of the downloaded file (in bytes). If it's unknown, it's value is -1.
     */
    private long totalSize = -1;

    /**
     * Total number of downloaded bytes.
     */
    private long downloadedBytes = 0;

    /**
     * Number of bytes at the last sample taken to calculate download speed.
     */
    private long bytesAtLastSpeedSample = 0;

    /**
     * Download state.
     */
    private int state = 1;

    /**
     * Download error code.
     */
    private int errorCode = 1000;

    /**
     * Time when 'downloaded' was last reported to the download store.
     */
    private long lastUpdateTime = SystemClock.elapsedRealtime();

    /**
     * Time when speed was last calculated and sample taken.
     */
    private long lastSpeedSampleTime = SystemClock.elapsedRealtime();

    private DownloadStore manager = DaoFactory.getDownloadStore();

    /**
     * A Thread starts only once, so start() must not be called a second time on the same instance.
     */
    public Thread workerThread;

    public AbstractDownload(final long id, final String url, final String filePath) {
        this.id = id;
        this.url = url;
        this.filePath = filePath;
        this.workerThread = new WorkerThread();
    }

    /**
     * Starts download process. Each concrete download class should implement
     * {@link AbstractDownload#doDownload()} method to customize download.
     */
    public final synchronized void start() {
        this.workerThread.start();
    }

    /**
     * Aborts the download: sets state 16 with error code 0 and interrupts the worker thread.
     */
    public final synchronized void cancel() {
        // State 16 with error code 0 marks a cancel, separate from failures such as 2004.
        stopWithError(16, 0);
    }

    /**
     * Sets the download state and error code, then interrupts the worker thread.
     *
     * @param failStatus reason to fail
     */
    public final synchronized void stopWithError(final int failStatus, final int errorCode) {
        setStateAndError(failStatus, errorCode);
        // Interrupting only signals; doDownload has to check the interrupt flag or handle
        // InterruptedException to stop.
        this.workerThread.interrupt();
    }

    public abstract void doDownload();

    public abstract boolean canStart();

    public final synchronized long getId() {
        return id;
    }

    public final synchronized String getUrl() {
        return url;
    }

    public final synchronized String getFilePath() {
        return filePath;
    }

    public final synchronized void setFilePath(final String newPath) {
        filePath = newPath;
        // The field is set first; the store entry is updated and the change queued for the database
        // only if the id is still present.
        synchronized (Lock.LOCK) {
            final DownloadItem download = manager.downloads.get(this.id);
            if (download != null) {
                download.setFilePath(newPath);
                manager.writeQueue.enqueue(new DownloadStore.UpdatePathOperation(this.id, newPath));
            }
        }
    }

    public final synchronized boolean isSizeUnknown() {
        return totalSize == -1;
    }

    private synchronized boolean hasKnownSize() {
        return !isSizeUnknown();
    }

    public final synchronized long getTotalSize(){
        return totalSize;
    }

    public final synchronized void setTotalSize(final long totalSize){
        this.totalSize = totalSize;
        synchronized (Lock.LOCK) {
            final DownloadItem download = manager.downloads.get(this.id);
            if (download != null) {
                download.totalBytes = totalSize;
                manager.writeQueue.enqueue(new DownloadStore.UpdateSizeOperation(this.id, totalSize));
            }
        }
    }

    public final synchronized long getDownloadedBytes(){
        return downloadedBytes;
    }

    /**
     * Resets both speed samples to the same point, so the next speed computed starts from zero
     * instead of jumping.
     */
    public final synchronized void setDownloadedBytes(final long downloadedBytes){
        this.downloadedBytes = downloadedBytes;
        this.bytesAtLastSpeedSample = downloadedBytes;
        this.lastUpdateTime = SystemClock.elapsedRealtime();
        this.lastSpeedSampleTime = SystemClock.elapsedRealtime();
        manager.setDownloaded(this.id, downloadedBytes);
    }

    public final synchronized int getState() {
        return state;
    }

    public final synchronized int getErrorCode() {
        return errorCode;
    }

    public final synchronized boolean isConnectionLost() {
        // Error 2004 is the code WorkerThread sets when NetworkChecker refuses to download.
        return state == 16
                && errorCode == 2004;
    }

    protected final synchronized void setState(final int state) {
        // The error code returns to 1000, the default of a fresh instance.
        setStateAndError(state, 1000);
    }

    protected final synchronized void setStateAndError(final int state, final int errorCode) {
        this.state = state;
        this.errorCode = errorCode;
        manager.setStatusAndError(this.id, state, errorCode);
    }

    /**
     * Sets download state to stopped (16) with the given error, unless it is already 16.
     */
    protected final synchronized void failWithError(final int errorCode) {
        // A stop that is already recorded keeps its first error code, e.g. a cancel's 0 is not
        // overwritten.
        if (state != 16) {
            setStateAndError(16, errorCode);
        }
    }

    /**
     * Stops the download with the given error if its state is not 4 (paused).
     */
    protected final synchronized void failIfNotPaused(final int errorCode) {
        // A download in state 4 keeps that state even if cleanup later reports an error.
        if (getState() != 4) {
            failWithError(errorCode);
        }
    }

    protected final synchronized void addDownloadedBytes(final long newBytes) {
        downloadedBytes += newBytes;
        // The clamp runs only for a known size; with totalSize -1 every count would exceed it.
        if (downloadedBytes > totalSize && hasKnownSize()) {
            new StringBuilder("!!!!! downloaded is greater then file size !!!!! ").append(downloadedBytes)
                    .append(" > ").append(totalSize);
            Logger.warn(TAG);
            downloadedBytes = totalSize;
        }

        final long currentTime = SystemClock.elapsedRealtime();
        // Progress goes to the store at most once a second, except that the final byte count is
        // always written.
        if (downloadedBytes == totalSize || currentTime - lastUpdateTime >= 1000) {
            manager.setDownloaded(this.id, downloadedBytes);
            manager.setSpeed(this.id, calculateSpeed(currentTime));
            lastUpdateTime = currentTime;

            // Use a timeframe of 10sec between observations to calculate an average speed
            if (currentTime - lastSpeedSampleTime >= 10 * 1000) {
                bytesAtLastSpeedSample = downloadedBytes;
                lastSpeedSampleTime = currentTime;
            }
        } else {
            // Don't report 'downloaded' to the store, just update the shared instance.
            final long finalDownloaded = downloadedBytes;
            // Between store writes only the in-memory entry changes, keeping UI reads current
            // without a write per chunk.
            synchronized (Lock.LOCK) {
                final DownloadItem d = manager.downloads.get(this.id);
                if (d != null) {
                    d.downloaded = finalDownloaded;
                }
            }
            manager.setSpeed(this.id, calculateSpeed(currentTime));
        }
    }

    /**
     * Notifies all observers that there is new update info to process.
     * Since this method invokes {@link java.util.Observer#update}, it should NOT be called while
     * a thread holds any locks required in method {@link java.util.Observer#update}.
     */
    protected final synchronized void notifyProgress() {
        new StringBuilder("Notifying observers for download: ").append(this.getId()).append(", file: ")
                .append(this.getFilePath());
        Logger.debug(TAG);
        // notifyObservers does nothing unless setChanged is called first.
        setChanged();
        notifyObservers();
    }

    private long calculateSpeed(final long sampleTime) {
        final long dSize = downloadedBytes - bytesAtLastSpeedSample;
        final long dTime = sampleTime - lastSpeedSampleTime;
        // A zero interval gives 0 instead of dividing by zero.
        if (dTime > 0) {
            return (long) ((dSize / (double) dTime) * 1000.0);
        }
        return 0;
    }

    final class WorkerThread extends Thread {
        @Override
        public final void run() {
            // With no usable connection the download is stopped as connection-lost and doDownload
            // never runs.
            if (!NetworkChecker.canDownload()) {
                failWithError(2004);
                notifyProgress();
            } else {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                doDownload();
            }
        }
    }
}
