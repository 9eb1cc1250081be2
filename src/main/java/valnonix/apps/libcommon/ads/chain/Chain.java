package valnonix.apps.libcommon.ads.chain;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.ads.view.ActionCallback;

/**
 * Container for ad chain steps.
 * Allows chaining multiple ad steps together on a single slot.
 */
public abstract class Chain implements Step {

    // list of steps
    List<Step> steps = new ArrayList<>(4);

    // index of current step
    int index = 0;

    // callback invoked by ads to move on to next step
    protected ActionCallback callback = new ActionCallback() {
        // Same stepping as ChainDisplayer: reset the current step, advance, then start the next;
        // past the last step nothing happens.
        @Override
        public final void run() {
            // reset old step
            if (index < steps.size()) {
                currentStep().reset();
                ++index;
            }

            // show next step
            if (index < steps.size()) {
                currentStep().start();
            }
        }
    };

    /**
     * Starts only the current step; with no steps, or all of them used, this does nothing.
     */
    @Override
    public final void start() {
        final Step step = currentStep();

        if (step != null) {
            step.start();
        }
    }

    /**
     * Reset clears the step list, so a subclass must add steps again before the next start.
     */
    @Override
    public final void reset() {
        // reset steps
        for (final Step step : steps) {
            step.reset();
        }

        // reset state
        index = 0;
        steps.clear();
    }

    /**
     * Add a step to this chain
     *
     * @param step step to add
     */
    protected final void addStep(Step step) {
        steps.add(step);
    }

    /**
     * Get current active step
     *
     * @return active step, or null if none
     */
    final Step currentStep() {
        // Null once index passes the end of the list.
        return (index < steps.size()) ? steps.get(index) : null;
    }
}
