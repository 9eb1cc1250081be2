package valnonix.apps.vd.dm.download.task;

/**
 * The database side of a thread's progress writes, called by {@link DbUpdateThrottle}.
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
