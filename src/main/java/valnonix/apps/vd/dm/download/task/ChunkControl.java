package valnonix.apps.vd.dm.download.task;

/**
 * Session state shared by all threads of one download.
 */
public interface ChunkControl {

	/**
	 * @return state of the download that owns the threads
	 */
	int getState();

	/**
	 * Adds bytes written by a thread to the download's progress.
	 */
	void updateProgress(long len);

	/**
	 * Each thread checks this to stop. It is separate from markCancelled, which marks the session
	 * failed.
	 */
	boolean isStopRequested();

	/**
	 * Marks the session failed, so every thread sharing it stops.
	 */
	void markCancelled();

	boolean isCancelled();
}
