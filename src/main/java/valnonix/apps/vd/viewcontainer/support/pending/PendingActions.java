package valnonix.apps.vd.viewcontainer.support.pending;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues actions until a condition reports ready, then runs them in the order they were added.
 */
public final class PendingActions {

    public interface Condition {
        boolean isReady();
    }

    public interface Action {
        void execute();
    }

    private List<Action> listeners;
    private Condition condition;

    public PendingActions(Condition condition) {
        this.listeners = new ArrayList<>(4);
        this.condition = condition;
    }

    /**
     * If the condition is not ready, the queue is kept unchanged for a later flush.
     */
    public final void flush() {
        if (condition.isReady()) {
            // Each action leaves the queue before it runs, so an action that adds another (and so
            // flushes again) never runs twice, and one that throws leaves only the later ones queued.
            while (!listeners.isEmpty()) {
                listeners.remove(0).execute();
            }
        }
    }

    public final void add(Action action) {
        listeners.add(action);

        // When the condition is already ready, the new action runs at once.
        flush();
    }

}
