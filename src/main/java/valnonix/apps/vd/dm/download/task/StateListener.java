package valnonix.apps.vd.dm.download.task;

/**
 * Told once per download thread, when the thread writes its first data.
 */
public interface StateListener {
	/**
	 * threadId is the id of the thread that has just written its first data.
	 */
	void onThreadActive(long threadId);
}
