package valnonix.apps.vd.dm.download.task;

/**
 * Writes a thread's progress to the database through {@link DbUpdateThrottle}.
 */
public interface DbLoadMonitor {
    /**
     * @return true while the database write queue is too long to take more updates
     */
    boolean isOverloaded();

    /**
     * Queues the current progress for writing.
     */
    void flush();
}
