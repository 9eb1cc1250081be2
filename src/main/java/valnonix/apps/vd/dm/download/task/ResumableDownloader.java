package valnonix.apps.vd.dm.download.task;

import android.content.ContentValues;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.net.HttpRequest;
import valnonix.apps.libcommon.net.HttpResponse;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.data.store.DownloadPartsManager;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.download.dbwrite.ops.InsertOperation;
import valnonix.apps.vd.data.lock.Lock;
import valnonix.apps.vd.dm.download.PageRecord;
import valnonix.apps.vd.dm.error.DownloadException;
import valnonix.apps.vd.useragent.UserAgentProvider;
import valnonix.apps.vd.util.NetworkChecker;

/**
 * A task for downloading a range of the file defined by {@link PageRecord}. Connecting is
 * retried a limited number of times, with a pause when the server answers 500, 503 or 504.
 */
public class ResumableDownloader extends DownloadThread {

	private final static String LOG_TAG = "h";

	private PageRecord part;
	private DownloadPartsManager manager = DaoFactory.getDownloadPartsManager();
	private DbUpdateThrottle notifier;

	/**
	 * Maximum number of retries upon failure to connect.
	 */
     private long maxRetries;

	public ResumableDownloader(
	   String url,
		String filePath,
		long totalLength,
		int bufferSize,
		ChunkControl ctrl,
		PageRecord part,
		StateListener stateListener
	) throws MalformedURLException {
		super(url, filePath, totalLength, bufferSize, ctrl, stateListener);

		this.part = part;
        this.maxRetries = 5L;

        this.notifier = new DbUpdateThrottle(getDescription(), new DbLoadMonitor() {

            @Override
            public final boolean isOverloaded() {
                return manager.isOverloaded();
            }

            @Override
            public final void flush() {
                DownloadPartsManager store = manager;
                PageRecord record = ResumableDownloader.this.part;
                synchronized (Lock.LOCK) {
                    if (store.parts.contains(record)) {
                        store.parts.remove(record);
                        store.writer.enqueue(new DownloadPartsManager.PartUpdate(record));
                    }
                }
            }
        });

        this.start();
    }

	@Override
	public final void download() {
		RandomAccessFile raf = null;
		try {
			DownloadPartsManager store = manager;
			PageRecord record = this.part;
			synchronized (Lock.LOCK) {
				// A database row is inserted only the first time the record is seen.
				if (!store.parts.contains(record)) {
					store.parts.add(record);
					DbWriteQueue writeQueue = store.writer;
					ContentValues values = new ContentValues();
					values.put("id", Long.valueOf(record.id));
					values.put("partId", Long.valueOf(record.partId));
					values.put("chunkStart", Long.valueOf(record.chunkStart));
					values.put("chunkPos", Long.valueOf(record.chunkPos));
					values.put("chunkSize", Long.valueOf(record.chunkSize));
					values.put("nextChunkOff", Long.valueOf(record.nextChunkOff));
					values.put("downloaded", Long.valueOf(record.downloaded));
					writeQueue.enqueue(new InsertOperation("download_parts", values));
				}
			}

			final byte[] buf = new byte[bufferSize];
			raf = new RandomAccessFile(filePath, "rw");
			// part.chunkStart is the start of the current chunk. part.chunkPos is the write position
			// inside it.
			while (part.chunkStart < totalLength && isRunning()) {
				long startOffset = part.chunkPos;
				// The end is inclusive. For example, chunkStart 0, chunkSize 1000 and totalLength 600
				// give an end of 599.
				long endOffset = Math.min(part.chunkStart + part.chunkSize, totalLength) - 1;// inclusive

				raf.seek(startOffset);

				int read;
				InputStream is = openStream(startOffset, endOffset);
				while (isRunning() && startOffset <= endOffset) {
					// A reconnect requests the range from the current startOffset, so bytes
					// already written are not fetched again.
					while ((read = readFully(is, buf)) <= 0 && isRunning()) {
						Logger.debug(LOG_TAG);
						is = openStream(startOffset, endOffset);
					}
					if (read > 0 && isRunning()) {
						raf.write(buf, 0, read);

						startOffset += read;

						part.chunkPos += read;
						part.downloaded += read;

						notifier.throttledUpdate();

						// report progress to the shared controller
						reportProgress(read);
					}
				}
				// update next chunk download start
				if (isRunning()) {
					// Moves to the next chunk by the nextChunkOff stride and resets the write position
					// to that chunk's start.
					part.chunkStart = part.chunkStart + part.nextChunkOff;
					part.chunkPos = part.chunkStart;

					notifier.throttledUpdate();
				}
			}
		} catch (InterruptedIOException e) {
		} catch (Exception e) {
			Logger.error(LOG_TAG);
			fail(e);
		} finally {
			notifier.forceUpdate();

			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
			// Releases the last connection opened by openRange.
			cancelResponse();
		}
	}

	@Override
	public final int errorCode() {
		if (error instanceof DownloadException) {
            return ((DownloadException) error).code;
		}

		return (error instanceof IOException) ? 1001 : 1008;
	}

	private HttpResponse openRange(long startOffset, long endOffset) throws Exception {
		// Only one response is open per thread; the previous one is closed first.
		cancelResponse();

		final HttpRequest request = new UserAgentProvider();
		request.url = url;
        request.acceptEncoding = getAcceptEncoding();
        request.rangeStart = startOffset;
		request.rangeEnd = endOffset;

		final HttpResponse response = request.executeAsync();
		response.awaitConnection();
		setResponse(response);
		return response;
	}

	/**
	 * Connects to the url for the given range, retrying a limited number of times.
	 *
	 * @param start - range to begin stream at
	 * @param end   - range to end stream at
	 */
	private InputStream openStream(long start, long end) throws Exception {
		for (int i = 0; i < maxRetries && isRunning() && NetworkChecker.canDownload(); i++) {
			try {
				final HttpResponse response = openRange(start, end);
				final int code = response.getResponseCode();
				if (code == -1) {
					Logger.warn(LOG_TAG);
				} else if (isRetryableStatus(code)) {
					Logger.debug(LOG_TAG);
					currentThread().sleep(5000L);
				} else if (code == 206) {
					return response.openStream();
				} else {
					if (!reportedThread) {
						// Set only before any progress has been reported, so onThreadActive is
						// never sent for a server that refused the range.
						serverRejected = true;
					}
					throw new DownloadException("Invalid code received: " + code + ", URL: " + url, 1002);
				}
			} catch (IOException e) {
				Logger.debug(LOG_TAG);
			}
		}

		if (isRunning() || isAborted()) {
			throw new DownloadException("Unable to connect to: " + url, 2004);
		}
		else {
			throw new InterruptedIOException();
		}
	}

	private String getDescription() {
		return "Download: " + part.describe();
	}

	@Override
	public final boolean isDone() {
		// Always true: this task reports no part-level completion.
		return true;
	}
}
