package valnonix.apps.libcommon.ads.displayer;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.ads.view.ActionCallback;

/**
 * Container for displayers.
 * Allows chaining multiple displayers together.
 */
public class ChainDisplayer implements Displayer {

    // list of displayers
    List<Displayer> displayers = new ArrayList<>(4);

    // index of current displayer
    int index = 0;

    // callback invoked by displayers to move on to next displayer
    protected ActionCallback callback = new ActionCallback() {
        // Advances the chain: resets the current displayer, moves one step, and shows the next.
        // Once past the end, calls do nothing.
        @Override
        public final void run() {
            // reset old displayer
            if (index < displayers.size()) {
                currentDisplayer().reset();
                ++index;
            }

            // show next displayer
            if (index < displayers.size()) {
                currentDisplayer().show();
            }
        }
    };

    /**
     * Shows only the current displayer; moving on happens through the callback.
     */
    @Override
    public final void show() {
        final Displayer displayer = currentDisplayer();

        if (displayer != null) {
            displayer.show();
        }
    }

    @Override
    public final boolean canShow() {
        final Displayer displayer = currentDisplayer();

        if (displayer != null) {
            return displayer.canShow();
        }

        return false;
    }

    /**
     * Reset empties the chain, so displayers must be added again before it can show anything.
     */
    @Override
    public final void reset() {
        // reset displayers
        for (final Displayer displayer : displayers) {
            displayer.reset();
        }

        // reset state
        index = 0;
        displayers.clear();
    }

    /**
     * Add a displayer to this container
     *
     * @param displayer displayer to add
     */
    protected final void addDisplayer(Displayer displayer) {
        displayers.add(displayer);
    }

    /**
     * Get current active displayer
     *
     * @return active displayer, or null if none
     */
    final Displayer currentDisplayer() {
        // Returns null when the chain is empty or every displayer has been passed.
        return (index < displayers.size()) ? displayers.get(index) : null;
    }
}
