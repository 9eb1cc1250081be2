package valnonix.apps.vd.dm.download.task;

/**
 * Listener for threads whose owner does not need the report; it ignores every call, and
 * subclasses override what they need.
 */
public class ChunkListener implements StateListener {
	/**
	 * This does nothing, so a thread can call it without a null check.
	 */
	@Override
	public void onThreadActive(long threadId) {
		// nothing to track for this thread
	}
}
