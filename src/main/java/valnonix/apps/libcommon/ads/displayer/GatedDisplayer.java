package valnonix.apps.libcommon.ads.displayer;

import valnonix.apps.libcommon.app.ActivityStateProvider;

/**
 * Adds a display gate to any other displayer
 */
public final class GatedDisplayer implements Displayer {

    // gate deciding visibility
    private ActivityStateProvider gate;

    // delegate doing the actual work
    private Displayer delegate;

    /**
     * Create a gated displayer
     *
     * @param gate     gate deciding visibility
     * @param delegate delegate to use
     */
    public GatedDisplayer(ActivityStateProvider gate, Displayer delegate) {
        // The gate and delegate are stored as given; null is not checked.
        this.gate = gate;
        this.delegate = delegate;
    }

    @Override
    public final void show() {
        // Show does not consult the gate; callers are expected to check canShow first.
        delegate.show();
    }

    /**
     * Can we show?
     *
     * @return true if ok to show, false if not
     */
    @Override
    public final boolean canShow() {
        // gate is open if host activity is in foreground and gate.isVisible() is false
        final boolean isVisible = gate.isInForeground() && !gate.isVisible();

        // return true if visible and delegate wants to show
        return isVisible && delegate.canShow();
    }

    /**
     * Reset the delegate
     */
    @Override
    public final void reset() {
        // Reset passes only to the delegate; the gate keeps no state here.
        delegate.reset();
    }
}
