package valnonix.apps.vd.dm.download.task;

/**
 * Told when a part download fails.
 */
public interface PartListener {
	/**
	 * The failed thread itself is passed, so the listener can tell which part failed.
	 */
	void onPartFailed(PartDownloader thread);
}
