/*
 * Downloads one item, choosing the method from the URL. A data URI is decoded straight into the
 * file. An M3U8 media playlist has its segments fetched by one multi-part thread and then joined
 * into a single .ts file. Any other URL is fetched over HTTP, either by one thread or by several
 * range-chunk threads. Worker threads are collected in `threads` and joined by the calling thread.
 * They report progress through DownloadControl, which forwards to this task's byte count and
 * state. Afterwards finish() or failIfNotPaused() records the outcome.
 */
package valnonix.apps.vd.dm.download;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import valnonix.apps.libcommon.fileops.FileDeleter;
import valnonix.apps.libcommon.fileops.FileMerger;
import valnonix.apps.libcommon.fileops.FileMover;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.files.FileTypes;
import valnonix.apps.libcommon.links.DataUrl;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.net.HttpRequest;
import valnonix.apps.libcommon.net.HttpResponse;
import valnonix.apps.libcommon.playlist.PlaylistLoader;
import valnonix.apps.libcommon.playlist.model.MasterPlaylist;
import valnonix.apps.libcommon.playlist.model.MediaPlaylist;
import valnonix.apps.libcommon.playlist.model.Segment;
import valnonix.apps.libcommon.storage.StorageStats;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.data.store.DownloadFilesStore;
import valnonix.apps.vd.dm.download.task.ChunkControl;
import valnonix.apps.vd.dm.download.task.ChunkListener;
import valnonix.apps.vd.dm.download.task.DownloadThread;
import valnonix.apps.vd.dm.download.task.HttpDownloadTask;
import valnonix.apps.vd.dm.download.task.MultiPartDownloader;
import valnonix.apps.vd.dm.download.task.ResumableDownloader;
import valnonix.apps.vd.dm.download.task.StateListener;
import valnonix.apps.vd.dm.error.DownloadException;
import valnonix.apps.vd.useragent.UserAgentProvider;
import valnonix.apps.vd.pinlock.PinLockController;
import valnonix.apps.vd.pinlock.PinLockUtils;
import valnonix.apps.vd.component.AppComponent;
import valnonix.apps.vd.component.BaseComponent;
import valnonix.apps.vd.util.UrlUtils;

public class DownloadTask extends AbstractDownload {
	final static String TAG = "b";

	/**
	 * Caps the number of range chunks in buildChunks and is handed to MultiPartDownloader as its
	 * parallelism limit for playlist segments.
	 */
	private int maxChunks;
	/**
	 * Worker threads of the current attempt only: resetProgress clears the list before each new
	 * set is added, so joins and error checks see just the latest set.
	 */
	private List<DownloadThread> threads;

	private DownloadTask(long id, String url, String filePath, int maxChunks) {
		super(id, url, filePath);
		this.threads = new ArrayList<>(32);
		this.maxChunks = maxChunks;
	}

	/**
	 * The observer is registered before doDownload runs, so it receives every notifyProgress call
	 * made by this task.
	 */
	public DownloadTask(long id, String url, String filePath, int maxChunks, Observer observer) {
		this(id, url, filePath, maxChunks);
		addObserver(observer);
	}

	@Override
	public synchronized final boolean canStart() {
		if (threads.size() > 0)
			return threads.get(0).isDone();
		return DaoFactory.getDownloadPartsManager().hasParts(getId()) || getDownloadedBytes() == 0;
	}

	@Override
	public final void doDownload() {
		// Only state 1 proceeds; any other state just republishes the current progress.
		if (getState() != 1) {
			notifyProgress();
			return;
		}

		if (UrlUtils.isDataUri(getUrl())) {
			setState(2);
			// Runs before decoding so the data is written under the path ensureLocalCopy may have
			// changed.
			ensureLocalCopy();
			if (!DataUrl.decodeToFile(getUrl(), getFilePath())) {
				// Decoding failed: error 2010 if DataUrl does not recognise the URL at all,
				// otherwise 1001.
				if (!DataUrl.isDataUrl(getUrl()))
					setStateAndError(16, 2010);
				else
					setStateAndError(16, 1001);
			} else
				setState(8);
			notifyProgress();
			return;
		}

		if (UrlUtils.isM3u8Url(getUrl())) {
			DownloadFilesStore files = DaoFactory.getDownloadFilesStore();
			setState(2);
			// A saved file list for this id means the segment keys were already built, so the
			// playlist is not loaded again and the merge restarts on those keys.
			if (files.containsFile(getId())) {
				startMerge(files.getFilesFor(getId()));
				notifyProgress();
				return;
			}
			AppComponent loader = new AppComponent();
			PlaylistLoader.start(PlaylistLoader.createTask(loader.client, getUrl()), new PlaylistLoader.Callback() {
				@Override
				public void onMediaPlaylist(String playlistUrl, MediaPlaylist playlist) {
					try {
						ensureLocalCopy();

						// Build M3U8 index-url - filepath mapping list
						List<Segment> playlistSequence = playlist.segments;
						// getFilePath() is used as a folder here: segment i gets the file named
						// i+1 plus its extension inside it, e.g. the third segment "seg.ts"
						// becomes "3.ts", with its URL resolved against the playlist URL.
						List<DownloadKey> keys = new ArrayList<>(playlistSequence.size());
						for (int i = 0; i < playlistSequence.size(); i++) {
							String partUrl = valnonix.apps.libcommon.links.UrlUtils.resolve(getUrl(), playlistSequence.get(i).uri);
							String partFileName = String.format("%d.%s", i + 1, valnonix.apps.libcommon.links.UrlUtils.getFileExtension(partUrl));
							String partFilePath = new File(getFilePath(), partFileName).getAbsolutePath();
							keys.add(new DownloadKey(getId(), i, partUrl, partFilePath));
						}

						// The kind of the whole playlist is judged from the first key's extension
						// only. A non-ts first segment, or any segment carrying a downloadUrl,
						// raises 2008, which handleError turns into a failure.
						boolean isTs = keys.isEmpty()
								|| FileTypes.isTs(FilePaths.getExtension(keys.get(0).key));
						if (!isTs || hasDownloadUrls(playlist))
							throw new DownloadException(2008);

						startMerge(keys);

						notifyProgress();
					} catch(Exception e) {
						handleError(e);
					}
				}

				@Override
				public void onMasterPlaylist(String playlistUrl, MasterPlaylist masterPlaylist, Object context) {
					Logger.d(TAG);
					// Master playlists are not followed; the download fails with 2007.
					failWithError(2007);
					notifyProgress();
				}

				@Override
				public void onError(String playlistUrl, PlaylistLoader.LoadError errorCode) {
					BaseComponent.logError(TAG, playlistUrl, errorCode);

					int mappedErrorCode;
					switch (errorCode) {
						case FILE_NOT_FOUND:
							mappedErrorCode = 2002;
							break;
						case CANT_CONNECT:
							mappedErrorCode = 2004;
							break;
						default:
							mappedErrorCode = 2007;
							break;
					}
					failWithError(mappedErrorCode);
					notifyProgress();
				}
			}, null);
		} else {
			HttpResponse httpConnection = null;
			try {
				// Request the body without content encoding
				UserAgentProvider userAgents = new UserAgentProvider();
				HttpRequest request = userAgents.setUrl(getUrl());
				// With identity encoding, the Content-Length matches the raw bytes written, which
				// the size and space checks below rely on.
				request.acceptEncoding = "identity";
				httpConnection = request.executeAsync();
				httpConnection.awaitConnection();
				// Total size saved from an earlier run, compared at the remote-change check below.
				long savedStateSize = DaoFactory.getDownloadStore().getDownload(getId()).totalBytes;
				setState(2);

				// Adds an extension from the MIME type when the file name has none
				boolean hasFilenameExtension = FilePaths.hasExtension(FilePaths.getFileName(getFilePath()));
				// Only a 200 response for a file name without an extension triggers renaming.
				// MimeTypeMap maps e.g. "video/mp4" to "mp4", giving "name.mp4".
				boolean missingFilenameExtension = httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK && !hasFilenameExtension;
				if (missingFilenameExtension) {
					String mimeType = httpConnection.getMimeType();
					String guessedFileExtension = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
					if (guessedFileExtension != null) {
						String candidateFilePath = getFilePath() + "." + guessedFileExtension;
						String unambiguousFilePath = FilePaths.uniqueFile(FilePaths.getParentPath(candidateFilePath),
								FilePaths.getFileName(candidateFilePath)).getAbsolutePath();
						// The file is moved and the path updated only if the unique path does not
						// already exist.
						if (!FilePaths.exists(unambiguousFilePath)) {
							new FileMover(new File(getFilePath()), new File(unambiguousFilePath)).execute();
							setFilePath(unambiguousFilePath);
						}
					}
				}

				// Runs after the rename so the pin-lock name is derived from the final file name.
				ensureLocalCopy();

				boolean missingContentLength = httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK && !httpConnection.hasContentLength();
				// Both conditions need a 200 status. A length of at most 1,048,576 bytes (1 MiB)
				// is not split into chunks.
				boolean possiblyInvalidContentLength = httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK && httpConnection.hasContentLength() && httpConnection.getContentLength() <= 1048576;
				if (missingContentLength || possiblyInvalidContentLength) {
					// Unknown or small length: download in a single thread
					startSingle(httpConnection);
				} else {
					if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						String error = "Remote file not found from URL: " + getUrl();
						throw new DownloadException(error, 2002);
					} else if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						String error = "Bad status code received for URL: " + getUrl() + ", code: " + httpConnection.getResponseCode();
						throw new DownloadException(error, 1002);
					} else if (!httpConnection.hasContentLength()) {
						String error = "Can't get ContentLength from URL: " + getUrl();
						throw new DownloadException(error, 1004);
					} else {
						long expectedTotalSize = httpConnection.getContentLength();

						// The space check uses the bytes still missing: for a 500 MB file with 200
						// MB already on disk, 300 MB must be free. The thrown exceptions go to the
						// catch below, which also calls handleError.
						BigInteger availableSpace = StorageStats.getAvailableBytes(FilePaths.getParentPath(getFilePath()));
						if (availableSpace == null) {
							failWithError(1007);
							throw new Exception("Storage device missing or not mounted");
						}
						if (availableSpace.compareTo(BigInteger.valueOf(expectedTotalSize - FilePaths.sizeOf(getFilePath()))) < 0) {
							failWithError(1006);
							throw new Exception("No enough space to store file, filesize: " + expectedTotalSize + ", space: " + availableSpace);
						}

						setTotalSize(expectedTotalSize);

						// supportsRanges sends a second request, separate from the one still open
						// here.
						if (supportsRanges()) {
							List<PageRecord> pages = buildChunks();
							// Sum of bytes already fetched by saved chunks; above zero means this
							// is a resume.
							long currentTotalSize = totalChunkSize(pages);
							if (currentTotalSize > 0 && !FilePaths.exists(getFilePath()))
								throw new DownloadException("Local file deleted for an already started download", 2001);

							if (savedStateSize > 0 && savedStateSize != getTotalSize())
								throw new DownloadException("Remote file changed, URL: " + getUrl(), 2003);

							// When resuming, the initial connection is not used for the chunks
							if (currentTotalSize > 0) httpConnection.disconnect();
							// On a fresh start the open response stays connected, and the listener
							// closes it once every chunk has reported data. When resuming, it was
							// already disconnected, so the shared no-op listener is used.
							startChunkThreads(pages, currentTotalSize, httpConnection.isConnected() ?
									new ChunkCompletionListener(httpConnection, pages.size()) : NOOP_LISTENER);
						} else {
							// Without range support the already open response is read by a single
							// thread.
							startSingle(httpConnection);
						}
					}
				}

				// Waits for whichever thread set was added above.
				joinThreads();
				// If any thread was rejected by the server, the first thread error code (1000 if
				// none) is kept and a single-thread retry on the original response is tried. The
				// failure is recorded only if that retry returns false.
				if (hasRejectedThread()) {
					int pausingReason = getThreadErrorCode();
					if (!tryFallback(httpConnection))
						failWithError(pausingReason);
				} else
					finish();
			} catch (Exception e) {
				handleError(e);
			} finally {
				// Runs on every path, so the first response is closed even after a fallback or an
				// error.
				if (httpConnection != null)
					httpConnection.disconnect();
			}

			notifyProgress();
		}
	}

	/**
	 * Interrupts and joins every worker before recording the mapped error, so no thread keeps
	 * writing after the failure.
	 */
	private void handleError(Exception e) {
		if (e instanceof InterruptedException)
			Logger.d(TAG);
		else
			Logger.i(TAG);
		interruptThreads();
		failIfNotPaused(toErrorCode(e));
	}

	// Download each file individually, and merge them at the end
	private void startMerge(List<DownloadKey> parts) {
		try {
			startMergeThread(parts);

			// Wait for all threads to finish
			joinThreads();
			mergeParts(parts);

			finish();
		} catch(Exception e) {
			handleError(e);
		}
	}

	private void mergeParts(List<DownloadKey> parts) {
		try {
			// A failed segment thread skips merging; finish() then reports that thread's error.
			if (hasFailedThread())
				return;
			File mergedFile = getMergeTarget();
			List<File> files = toFiles(parts);
			// Segments are concatenated in list order, which is playlist order. The segment folder
			// is then deleted and the task points at the merged file.
			new FileMerger(files, mergedFile).execute();
			new FileDeleter(getFilePath()).execute();
			setFilePath(mergedFile.getAbsolutePath());
		} catch (Exception e) {
			// Any merge, delete or path error becomes 2009.
			failIfNotPaused(2009);
		}
	}

	private File getMergeTarget() {
		String mergedFileName = getFilePath();
		String mergedBaseName = FilePaths.getBaseName(mergedFileName);
		// The merged file sits beside the segment folder, with the folder's base name and the
		// extension ts ensured.
		return new File(FilePaths.getParentPath(mergedFileName), FilePaths.ensureExtension(mergedBaseName, "ts"));
	}

	private static List<File> toFiles(List<DownloadKey> parts) {
		List<File> files = new ArrayList<>(parts.size());
		for (DownloadKey part : parts)
			files.add(new File(part.filePath));
		return files;
	}

	private void startSingle(HttpResponse httpConnection) throws MalformedURLException {
		Logger.d(TAG);
		startDownloadThread(httpConnection);
	}

	/**
	 * Possible only while the first response is still connected. That holds on a fresh chunked
	 * start until every chunk has reported data, but not on a resume. resetProgress drops the
	 * chunk threads and zeroes the byte count, so the body is fetched again from the start. Any
	 * exception yields false.
	 */
	private boolean tryFallback(HttpResponse httpConnection) {
		try {
			if (!httpConnection.isConnected())
				return false;
			Logger.d(TAG);
			setState(2);
			startDownloadThread(httpConnection);
			joinThreads();
			finish();
			Logger.d(TAG);
			return true;
		} catch (Exception fallbackError) {
			Logger.warn(TAG);
			return false;
		}
	}

	private boolean hasRejectedThread() {
		for (DownloadThread thread : threads)
			if (thread.serverRejected)
				return true;
		return false;
	}

	private boolean hasFailedThread() {
		for (DownloadThread thread : threads)
			if (thread.hasError())
				return true;
		return false;
	}

	/**
	 * Code of the first failed thread in list order, or 1000 when no thread reports an error.
	 */
	private int getThreadErrorCode() {
		for (DownloadThread thread : threads) {
			if (thread.hasError())
				return thread.getErrorCode();
		}
		return 1000;
	}

	/**
	 * Success (state 8) is set only from state 2, and only when the byte count equals the total or
	 * the size is unknown. Otherwise the state is left as it is.
	 */
	private void finish() {
		if (hasFailedThread()) {
			failIfNotPaused(getThreadErrorCode());
		} else if (getState() == 2 && (getDownloadedBytes() == getTotalSize() || isSizeUnknown()))
			setState(8);
	}

	private List<PageRecord> buildChunks() {
		List<PageRecord> chunks = new ArrayList<>(maxChunks);
		// Saved chunk records are reused unchanged; new ones are built only for a first start.
		List<PageRecord> savedChunks = DaoFactory.getDownloadPartsManager().getPartsFor(getId());
		if (savedChunks.size() == 0) {
			Logger.d(TAG);
			// One chunk per started MiB, at most maxChunks
			long pageCount = Math.min( (getTotalSize() + 1048576L - 1) / 1048576L, maxChunks);
			// The span covered by chunks is capped at 16 MiB and split evenly; each chunk's
			// thread then steps on by that span (updated) until the end of the file, which
			// covers a larger file and the division's remainder. For example, 3,500,000 bytes
			// over 4 chunks gives pageSize 875,000.
			long pageSize = Math.min(16777216L, getTotalSize()) / pageCount;
			// With pageSize 875,000 the chunk starts are 0, 875,000, 1,750,000 and 2,625,000. Each
			// chunk's current position starts at its range start with 0 bytes downloaded.
			long rangeStart = 0;
			long rangeEnd = pageSize - 1;
			for (long pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
				// New chunk: position at its range start, nothing downloaded yet
				PageRecord pageRecord = new PageRecord(getId(), pageIndex, rangeStart, rangeStart, pageSize, pageSize * pageCount, 0);
				// The next chunk starts right after this one's inclusive end. The ranges are
				// contiguous and non-overlapping; the remainder past them is fetched by the first
				// chunk's next step.
				rangeStart = rangeEnd + 1;
				rangeEnd += pageSize;
				chunks.add(pageRecord);
			}
		} else
			chunks.addAll(savedChunks);
		return chunks;
	}

	/**
	 * True if any segment carries a downloadUrl, which makes the playlist rejected with 2008.
	 */
	private static boolean hasDownloadUrls(MediaPlaylist playlist) {
		for (Segment playlistUrl : playlist.segments) {
			if (playlistUrl.downloadUrl != null)
				return true;
		}
		return false;
	}

	/**
	 * Zero for freshly built chunks, so it separates a new start from a resume.
	 */
	private static long totalChunkSize(List<PageRecord> pages) {
		long result = 0;
		for (PageRecord page : pages) {
			result += page.downloaded;
		}
		return result;
	}

	/**
	 * Requests bytes 0–0. A 206 Partial Content reply means the server honours ranges. The probe
	 * connection is always closed, and errors propagate to doDownload's catch.
	 */
	private boolean supportsRanges() throws Exception {
		HttpResponse httpConnection = null;
		try {
			UserAgentProvider userAgents = new UserAgentProvider();
			HttpRequest request = userAgents.setUrl(getUrl());
			request.rangeStart = 0;
			request.rangeEnd = 0;
			httpConnection = request.executeAsync();
			httpConnection.awaitConnection();
			return httpConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
		} finally {
			if (httpConnection != null)
				httpConnection.disconnect();
		}

	}

	/**
	 * Does nothing unless the pin lock is on. The target name comes from PinLockUtils for the same
	 * folder. If that file already exists, nothing is moved and the path is left unchanged.
	 */
	final void ensureLocalCopy() {
		if (!PinLockController.isPinLockEnabled())
			return;
		String fileName = FilePaths.getFileName(getFilePath());
		String parentFolder = FilePaths.getParentPath(getFilePath());
		File localCopy = new File(parentFolder, PinLockUtils.resolveLockedValue(parentFolder, fileName));
		if (!localCopy.exists()) {
			new FileMover(new File(getFilePath()), localCopy).execute();
			setFilePath(localCopy.getAbsolutePath());
		}
	}

	private int getBufferSize() {
		Long blockSize = StorageStats.getBlockSize(FilePaths.getParentPath(getFilePath()));
		// Uses the file system block size when it exceeds 8192 bytes, else 8192: a 4,096-byte
		// block gives 8192, a 65,536-byte block gives 65536, and an unknown size gives 8192.
		return blockSize != null && blockSize > 8192 ? blockSize.intValue() : 8192;
	}

	//region Download thread start methods
	private void interruptThreads() {
		// Interrupts all workers, then waits for them. If the caller is interrupted while waiting,
		// it stops joining and only logs.
		try {
			for (Thread thread : threads)
				thread.interrupt();
			joinThreads();
		} catch (InterruptedException ie) {
			Logger.i(TAG);
		}
	}

	private void joinThreads() throws InterruptedException {
		// Joins in list order; an interruption of the caller propagates.
		for (Thread thread : threads)
			thread.join();
	}

	private static int toErrorCode(Exception e) {
		// A DownloadException carries its own code. Malformed URLs map to 2010, timeouts to 2004,
		// and anything else to 1000.
		if (e instanceof DownloadException)
			return ((DownloadException) e).code;
		else if (e instanceof MalformedURLException)
			return 2010;
		else if (e instanceof SocketTimeoutException)
			return 2004;
		else
			return 1000;
	}

	private void startDownloadThread(HttpResponse httpConnection) throws MalformedURLException {
		resetProgress(0);
		// The single thread reads the given response directly; the previous threads are dropped
		// and progress starts at zero.
		threads.add(new HttpDownloadTask(httpConnection, getFilePath(), getTotalSize(), getBufferSize(), new DownloadControl()));
	}

	/**
	 * Used when no open response needs closing, since it does nothing on chunk activity.
	 */
	private static final ChunkListener NOOP_LISTENER = new ChunkListener(); // Shared instance

	private void startChunkThreads(List<PageRecord> pages, long currentFileSize, StateListener listener) throws MalformedURLException {
		// Progress starts at the bytes already fetched, so a resume continues the count instead of
		// restarting it.
		resetProgress(currentFileSize);
		// One control is shared by all chunk threads, so a cancellation marked by one is seen by
		// all.
		final DownloadControl control = new DownloadControl();
		for (PageRecord page : pages) {
			Logger.d(TAG);
			threads.add(new ResumableDownloader(getUrl(), getFilePath(), getTotalSize(), getBufferSize(), control, page, listener));
		}
	}

	private void startMergeThread(List<DownloadKey> parts) throws MalformedURLException {
		resetProgress(0);
		threads.add(new MultiPartDownloader(getUrl(), getFilePath(), getTotalSize(), parts, maxChunks, getBufferSize(), new DownloadControl()));
	}

	private void resetProgress(long initialSize) {
		setDownloadedBytes(initialSize);
		threads.clear();
	}

	/**
	 * Bridge through which worker threads read the task's live state, add downloaded bytes, and
	 * learn about a lost connection or cancellation.
	 */
	final class DownloadControl implements ChunkControl {
		private AtomicBoolean cancelled = new AtomicBoolean(false);

		@Override
		public int getState() {
			return DownloadTask.this.getState();
		}

		@Override
		public void updateProgress(long len) {
			DownloadTask.this.addDownloadedBytes(len);
		}

		@Override
		public boolean isStopRequested() {
			// A stop is requested whenever the task reports its connection as lost.
			return DownloadTask.this.isConnectionLost();
		}

		@Override
		public void markCancelled() {
			cancelled.set(true);
		}

		@Override
		public boolean isCancelled() {
			return cancelled.get();
		}
	}

	/**
	 * Keeps the first HTTP response open during a fresh chunked start and closes it once every
	 * chunk has become active. That response is what tryFallback can still reuse until then.
	 */
	final static class ChunkCompletionListener extends ChunkListener {
		private HttpResponse connection;
		private int expectedCount;
		private Set<Long> receivedChunks;

		public ChunkCompletionListener(HttpResponse connection, int chunkCount) {
			this.connection = connection;
			this.expectedCount = chunkCount;
			this.receivedChunks = new HashSet<>(chunkCount);
		}

		@Override
		public synchronized void onThreadActive(long id) {
			// A set ignores duplicate reports from the same chunk. The shared connection is closed
			// only once all distinct chunks have started receiving data.
			receivedChunks.add(id);
			// With 4 chunks, reports for ids 0, 1, 1, 2 leave 3 distinct ids, and the connection
			// closes only after id 3 arrives. The isConnected check skips an already closed
			// response.
			if (receivedChunks.size() == expectedCount) {
				if (connection.isConnected()) {
					Logger.d(TAG);
					connection.disconnect();
				}
			}
		}
	}

	//endregion
}
