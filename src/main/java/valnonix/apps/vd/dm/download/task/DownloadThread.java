package valnonix.apps.vd.dm.download.task;

import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import valnonix.apps.libcommon.files.FileTypes;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.net.HttpResponse;
import valnonix.apps.vd.dm.error.DownloadException;
import valnonix.apps.vd.util.UrlUtils;

/**
 * Abstract class providing common functionality for the various download tasks.
 */
public abstract class DownloadThread extends Thread {

	/**
	 * Shared listener for callers that need no per-read callback; it ignores every update.
	 */
	private final static String LOG_TAG = "f";

    static protected ProgressListener noopListener = new ProgressListener() { @Override public final void onProgress(int size) {} };

	/**
	 * Remembers an interrupt once seen, since interrupted() clears the flag.
	 */
	private boolean interrupted = interrupted();
	/**
	 * Set by fail(). Any non-null value makes hasError() true and routes getErrorCode() to
	 * errorCode().
	 */
	Exception error;

    /**
     * Latched after the first report so that onThreadActive fires at most once per thread.
     */
    boolean reportedThread = false;

    public boolean serverRejected = false;

	URL url;
	String filePath;

	/**
	 * Total length
	 */
	long totalLength;

	/**
	 * Buffer size for download.
	 */
	int bufferSize;

	/**
	 * Determines if accept gzip encoding.
	 */
	private boolean acceptsGzip;

	/**
	 * Shared multi-thread download session info
	 */
	private ChunkControl controller;

	/**
	 * Callback for download state changed.
	 */
	private StateListener stateListener;

	/**
	 * Sole connection owned by this thread
	 */
	private HttpResponse response;

	public DownloadThread(
			String url,
			String filePath,
			long totalLength,
			int bufferSize,
			ChunkControl controller,
			StateListener stateListener
	) throws MalformedURLException {
		this.url = new URL(url);
		this.filePath = filePath;
		this.totalLength = totalLength;
		this.bufferSize = bufferSize;

        String decodedUrl = UrlUtils.getExtension(url);
        // Decided once from the decoded URL, so getAcceptEncoding() returns the same value for the
        // whole life of the thread.
        acceptsGzip = !(FileTypes.isMedia(decodedUrl) || FileTypes.isArchive(decodedUrl));

		this.controller = controller;
		this.stateListener = stateListener;
	}

	/**
	 * Interrupt thread ASAP.
	 */
	@Override
	public void interrupt() {
		super.interrupt();
		// Disconnecting the current response also breaks a blocking network read, which setting
		// the interrupt flag alone does not do.
		cancelResponse();
	}

	public abstract void download();

	public abstract boolean isDone();

	@Override
	public void run() {
		// Background priority keeps download threads from competing with the UI thread for CPU.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		download();
	}

	public boolean hasError() {
		return error != null;
	}

	public final int getErrorCode() {
		// 1000 is returned whenever no error is recorded, so a subclass's errorCode() is only
		// called once an error exists.
		return hasError() ? errorCode() : 1000;
	}

	protected abstract int errorCode();

	protected interface ProgressListener {
		void onProgress(int size);
	}

	/**
	 * Synchronized because interrupt() can call cancelResponse() from another thread while this
	 * thread replaces the response.
	 */
	protected final synchronized void setResponse(HttpResponse response) {
		this.response = response;
	}

	protected final synchronized HttpResponse getResponse() {
		return response;
	}

	protected final synchronized void cancelResponse() {
		if (response != null) {
			response.disconnect();
		}
	}

	/**
	 * Sets error report and fails session.
	 */
	protected void fail(Exception e) {
		error = e;
		// Marking the shared controller as failed makes isAborted() true for every thread that
		// uses it, so sibling threads stop as well.
		controller.markCancelled();
	}

	protected final boolean isAborted() {
		return controller.isCancelled();
	}

	protected final void reportProgress(long size) {
		controller.updateProgress(size);

        // Reported on the first progress only, and never for a thread whose server refused the
        // range.
        if (!reportedThread && !serverRejected) {
            stateListener.onThreadActive(currentThread().getId());
            reportedThread = true;
        }
	}

	/**
	 * Copies the stream to the file in buffer-sized reads until it ends or the
	 * task stops. Throws if a read failed or if the download has failed.
	 */
	protected final void copyStream(
			InputStream is,
			RandomAccessFile file,
			ProgressListener listener
	) throws Exception {
		int progress;
		final byte[] buf = new byte[bufferSize];
		// A count of 0 ends the loop, either because the stream ended or because the task stopped.
		// A count of -1 means the read failed.
		while ((progress = readFully(is, buf)) > 0 && isRunning()) {
			file.write(buf, 0, progress);
			listener.onProgress(progress);
			reportProgress(progress);
		}
		// -1 comes only from an IOException caught in readFully.
		if (progress == -1) {
			// reading failed
			throw new DownloadException("Connection lost: " + url, 2000);
		}
		// Another thread may have failed the session. This is reported as a lost connection even
		// if this stream ended normally.
		if (isAborted()) {
			throw new DownloadException("Connection lost: " + url, 2000);
		}
	}

	/**
	 * Fills the buffer as far as possible; returns the byte count, or -1 if reading failed.
	 */
	protected final int readFully(InputStream is, byte[] buf) {
		int progress;
		int total = 0;
		try {
			// Reads until the buffer is full, so every write is bufferSize bytes except the last.
			// For example, with bufferSize 8192, reads of 3000, 3000 and 2192 bytes give one write
			// of 8192.
			while (isRunning()
					&& total < buf.length
					&& (progress = is.read(buf, total, buf.length - total)) > 0
			) {
				total += progress;
			}
			// Returns 0 when the stream ends, or the task stops, before any byte arrives.
			return total;
		} catch (SocketTimeoutException e) {
			Logger.debug(LOG_TAG);
		} catch (IOException e) {
			Logger.warn(LOG_TAG);
		}
		// Reached only after an exception. Bytes already in buf are not counted.
		return -1;
	}

	/**
	 * Accepts gzip only for URLs that are neither media nor archives.
	 */
	protected final String getAcceptEncoding() {
		return acceptsGzip ? "gzip;q=1.0, identity;q=0.5" : "identity";
	}

	protected static boolean isRetryableStatus(int status) {
		// Only these statuses are treated as temporary. Callers pause and retry instead of
		// failing.
		return status == 500 || status == 503 || status == 504;
	}

	protected boolean isRunning() {
		if (!interrupted) {
			// Thread.interrupted() clears the flag, so once it returns true the result is kept in
			// the field.
			interrupted = interrupted();
		}

		// Only controller state 2 counts as running.
		return !interrupted && !controller.isCancelled() && controller.getState() == 2;
	}
}
