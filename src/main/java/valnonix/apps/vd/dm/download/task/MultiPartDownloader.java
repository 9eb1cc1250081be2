package valnonix.apps.vd.dm.download.task;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.data.store.DownloadFilesStore;
import valnonix.apps.vd.dm.download.DownloadKey;
import valnonix.apps.vd.dm.download.sort.PartDownloadedComparator;

/**
 * Provides functionality for downloading a file in parts concurrently.
 */
public class MultiPartDownloader extends DownloadThread {

	private static final String LOG_TAG = "g";

	/**
	 * List of {@link PartDownloader}s, each run by the executor.
	 */
	private List<PartDownloader> parts = new ArrayList<>();

    private PartDownloader firstFailedPart;

	private List<DownloadKey> partInfos;

	/**
	 * Controller shared by download task threads.
	 */
	private ChunkControl controller;

	private static final ChunkListener defaultListener = new ChunkListener();

	private DownloadFilesStore manager = DaoFactory.getDownloadFilesStore();

	private ExecutorService executor;
    private long maxRetries;
    private PartListener partListener;

	/**
	 * @param url url of the file
	 * @param filePath file to save to
	 * @param totalLength total length of the file
	 * @param partInfos list of parts to be downloaded
	 * @param concurrency threads for distributing parts
	 * @param bufferSize amount of data to read at a time
	 * @param controller shared controller for download
	 * @throws MalformedURLException
	 */
	public MultiPartDownloader(
		String url,
        String filePath,
        long totalLength,
		List<DownloadKey> partInfos,
		int concurrency,
		int bufferSize,
		ChunkControl controller
	) throws MalformedURLException {
		super(url, filePath, totalLength, bufferSize, controller, defaultListener);

		// The pool size limits how many parts download at the same time.
		this.executor = Executors.newFixedThreadPool(concurrency);
		this.partInfos = partInfos;
        this.controller = controller;

        this.maxRetries = 5L;

        this.partListener = new PartListener() {

            @Override
            public final synchronized void onPartFailed(PartDownloader thread) {
                if (firstFailedPart == null) {
                    firstFailedPart = thread;
                }
            }
        };

        // The thread starts from the constructor, so every field must be assigned before this
        // line.
        this.start();
    }

	@Override
	public final void download() {
		try {
			final List<Future<?>> futures = new ArrayList<>(partInfos.size());
			// Parts are submitted most downloaded first.
			Collections.sort(partInfos, new PartDownloadedComparator());

			for (int i = 0; i < partInfos.size() && isRunning(); i++) {
				final DownloadKey partInfo = partInfos.get(i);
                // Each part is registered in the store before its downloader runs.
                manager.addFile(partInfo);

                final PartDownloader part = new PartDownloader(
                        executor,
						partInfo,
                        bufferSize,
						maxRetries,
						controller,
						defaultListener,
                        partListener
                );
                parts.add(part);
				futures.add(executor.submit(part));
			}

			waitForParts(futures);
			// Lets the pool's threads end once their parts are done
			executor.shutdown();
		} catch (Exception e) {
			fail(e);
		}
	}

	@Override
	public final boolean isDone() {
        for (PartDownloader part: parts) {
            if (!part.isDone()) {
                return false;
            }
        }
        return true;
	}

	@Override
	public final boolean hasError() {
		// A failed part makes the whole download report an error, even if this thread never called
		// fail().
		return super.hasError() || firstFailedPart != null;
	}

	@Override
	public final int errorCode() {
		if (firstFailedPart != null) {
			return firstFailedPart.errorCode();
		}

		if (error != null) {
			// A malformed part URL maps to 2010.
			return error instanceof MalformedURLException ? 2010 : 1000;
		}

		return 1000;
	}

	@Override
	protected final void fail(Exception e) {
		super.fail(e);

		executor.shutdownNow();
	}

	@Override
	protected final boolean isRunning() {
		// Once the executor is shut down, by fail() or by a part failure, this thread stops as
		// well.
		return super.isRunning() && !executor.isShutdown() && !executor.isTerminated();
	}

    /**
     * Wait for download parts to finish.
     */
    private void waitForParts(List<Future<?>> futures) {
        try {
			// Waits on futures in order. The 100 ms timeout lets isRunning() be checked again, and
			// futures that finished earlier return immediately.
			while (futures.size() > 0 && isRunning()) {
				try {
					Future<?> f = futures.get(0);
					f.get(100L, TimeUnit.MILLISECONDS);
					futures.remove(0);
				}
				catch (TimeoutException e) {
				}
			}
        }
		catch (InterruptedException e) {
			Logger.debug(LOG_TAG);
			// On interruption the parts are stopped but the session is not marked failed.
			executor.shutdownNow();
		}
        catch (Exception e) {
			Logger.error(LOG_TAG);
			fail(e);
        }
    }
}
