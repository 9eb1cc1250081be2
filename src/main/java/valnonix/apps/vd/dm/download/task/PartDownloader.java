package valnonix.apps.vd.dm.download.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.net.HttpRequest;
import valnonix.apps.libcommon.net.HttpResponse;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.data.store.DownloadFilesStore;
import valnonix.apps.vd.data.lock.Lock;
import valnonix.apps.vd.dm.download.DownloadKey;
import valnonix.apps.vd.dm.error.DownloadException;
import valnonix.apps.vd.useragent.UserAgentProvider;
import valnonix.apps.vd.util.NetworkChecker;

public class PartDownloader extends DownloadThread {

	private static final String LOG_TAG = "e";

	private PartListener callback;

	private DownloadKey part;
	private DownloadFilesStore manager = DaoFactory.getDownloadFilesStore();
	private DbUpdateThrottle notifier;
    private WeakReference<ExecutorService> executorRef;

	/**
	 * Maximum number of retries upon failure to connect.
	 */
	private long maxRetries;

	public PartDownloader(
			ExecutorService executor,
			DownloadKey part,
			int bufferSize,
			long maxRetries,
			ChunkControl controller,
			StateListener listener,
			PartListener callback
	) throws MalformedURLException {
		super(
				part.url,
				part.filePath,
				part.size,
				bufferSize,
				controller,
				listener
		);

		this.executorRef = new WeakReference<>(executor);
        this.part = part;

        this.maxRetries = maxRetries;
		this.callback = callback;

		// Progress is written to the database through a throttle. flush() enqueues an update only
		// while the record is still cached, and holds Lock.LOCK so that the cache and the write
		// queue change together.
		this.notifier = new DbUpdateThrottle(getDescription(), new DbLoadMonitor() {

            @Override
            public final boolean isOverloaded() {
                return manager.isOverloaded();
            }

            @Override
            public final void flush() {
                DownloadFilesStore store = manager;
                DownloadKey key = PartDownloader.this.part;
                synchronized (Lock.LOCK) {
                    if (store.fileCache.contains(key)) {
                        store.fileCache.remove(key);
                        store.writeQueue.enqueue(new DownloadFilesStore.UpdateFilesDownloadedOperation(key));
                    }
                }
            }
        });
    }

	@Override
	public final void download() {
        RandomAccessFile raf = null;

        try {
            // A finished part was already completed by markComplete(), so there is nothing to do.
            if (!isRunning() || part.finished) {
                return;
            }

            // A part that already has progress can only continue if it is resumable and has a
            // known end.
            if (part.downloaded > 0L && !isResumable()) {
                failUnknown();
                return;
            }

            // verify connection to see if resume is supported
            HttpResponse response = connect(part.downloaded);

            // Status 206 means the server honoured the range request.
            boolean resumeAllowed = (response.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
            // XOR: the flag is changed and saved only when the stored value differs from what the
            // server reported.
            if (part.resumeAllowed ^ resumeAllowed) {
                part.resumeAllowed = resumeAllowed;
                DownloadFilesStore store = manager;
                DownloadKey key = part;
                synchronized (Lock.LOCK) {
                    if (store.fileCache.contains(key)) {
                        store.fileCache.remove(key);
                        store.writeQueue.enqueue(new DownloadFilesStore.UpdateFilesResumeAllowedOperation(key));
                    }
                }
            }

            // take the end offset from the content length if it is not known yet
            if (!part.hasSize() && response.hasContentLength()) {
                // The end is filled in only once, from the first response that carries a content
                // length.
                part.size = response.getContentLength();
                DownloadFilesStore store = manager;
                DownloadKey key = part;
                synchronized (Lock.LOCK) {
                    if (store.fileCache.contains(key)) {
                        store.fileCache.remove(key);
                        store.writeQueue.enqueue(new DownloadFilesStore.UpdateFilesSizeOperation(key));
                    }
                }
            }

            // Checked again because this response may have cleared the resumable flag or left the
            // end unknown.
            if (part.downloaded > 0L && !isResumable()) {
                failUnknown();
                return;
            }

            raf = new RandomAccessFile(part.filePath, "rw");
            // Writing resumes at the offset already downloaded.
            raf.seek(part.downloaded);

            // resumable part with a known end
            if (isResumable()) {
                // streamToFile reconnects at the current offset whenever a read stalls.
                streamToFile(response.openStream(), raf);
                return;
            }

            // otherwise copy the whole stream
            copyStream(response.openStream(),
                    raf,
                    new DownloadThread.ProgressListener() {
                        @Override
                        public final void onProgress(int dataLength) {
                            addProgress(dataLength);
                        }
                    }
            );

            // If the task stopped during the copy, the part is not marked complete.
            if (isRunning()) {
                markComplete();
                // addProgress advances downloaded, so a value of 0 here means the stream
                // delivered no bytes. This is reported as 2011.
                if (part.downloaded == 0L) {
                    throw new DownloadException(2011);
                }
            }
        } catch (InterruptedIOException e) {
        } catch (Exception e) {
            Logger.error(LOG_TAG);
            fail(e);
        } finally {
            // Pending progress is written in every outcome, including failure and interruption.
            notifier.forceUpdate();

            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
            // Releases the last connection opened by openConnection.
            cancelResponse();
        }
    }

	@Override
	public final boolean isDone() {
		// A part that is not resumable and has no progress also counts as done.
		return isResumable() || part.downloaded == 0L;
	}

	@Override
	public final int errorCode() {
		if (error instanceof DownloadException) {
            return ((DownloadException) error).code;
		}

		// I/O errors map to 1001. Any other exception maps to 1008.
		return (error instanceof IOException) ? 1001 : 1008;
	}

	@Override
	protected final void fail(Exception e) {
		super.fail(e);

		// Lets the owner record which part failed first.
		callback.onPartFailed(this);
        // One failed part stops every part in the shared pool.
        executorRef.get().shutdownNow();
	}

	private void failUnknown() {
		Logger.severe(LOG_TAG);
		fail(new DownloadException(1008));
	}

	private void streamToFile(InputStream is, RandomAccessFile raf) throws Exception {

		int read;
		byte[] buf = new byte[bufferSize];

		while (isRunning() && part.downloaded < part.size) {
			// Each empty or failed read opens a new connection at the current offset. This repeats
			// until data arrives or the task stops.
			while ((read = readFully(is, buf)) <= 0 && isRunning()) {
				Logger.debug(LOG_TAG);
				is = connect(part.downloaded).openStream();
			}

			if (read > 0 && isRunning()) {
				raf.write(buf, 0, read);

				addProgress(read);
				reportProgress(read);
			}
		}

		// Only an exact match with the end marks the part complete. A part stopped early stays
		// unfinished so it can be resumed.
		if (part.downloaded == part.size) {
			markComplete();
		}
	}

	/**
	 * Opens a connection to the url starting at the given offset.
	 *
	 * @param startOffset - range to begin stream at
	 */
	private HttpResponse openConnection(long startOffset) throws Exception {
		// Only one response is open per part; the previous one is closed first.
		cancelResponse();

		final HttpRequest request = new UserAgentProvider();
        request.url = url;
        request.acceptEncoding = getAcceptEncoding();
        request.rangeStart = startOffset;

		final HttpResponse response = request.executeAsync();
		response.awaitConnection();
		setResponse(response);
		return response;
	}

	private HttpResponse connect(long startOffset) throws Exception {
		// Every attempt uses up one retry, including IOException and code -1. Retryable statuses
		// also wait 5 s, so 5 retries can take about 25 s.
		for (int i = 0; i < maxRetries && isRunning() && NetworkChecker.canDownload(); i++) {
			try {
				final HttpResponse response = openConnection(startOffset);
				final int code = response.getResponseCode();
				if (code == -1) {
					Logger.warn(LOG_TAG);
				} else if (isRetryableStatus(code)) {
					Logger.debug(LOG_TAG);
					currentThread().sleep(5000L);
				} else if (code == 206 || code == 200) {
					return response;
				} else {
					throw new DownloadException("Invalid code received: " + code + ", URL: " + url, 1002);
				}
			} catch (IOException e) {
				Logger.debug(LOG_TAG);
			}
		}

		// A session that is still running or has failed gets 2004. Otherwise the stop came from
		// interruption or cancellation, which download() catches without failing.
		if (isRunning() || isAborted()) {
			throw new DownloadException("Unable to connect to: " + url, 2004);
		}
		else {
			throw new InterruptedIOException();
		}
	}

	final void addProgress(long size) {
		part.downloaded += size;
		notifier.throttledUpdate();
	}

	private void markComplete() {
		part.finished = true;
		manager.removeFile(part);
	}

	private boolean isResumable() {
		return part.resumeAllowed && part.hasSize();
	}

	private String getDescription() {
		return "Download: " + part.describe();
	}

}
