package valnonix.apps.libcommon.inhouse;

import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.libcommon.ads.chain.Step;
import valnonix.apps.libcommon.ads.container.AdContainerResolver;
import valnonix.apps.libcommon.ads.core.MenuActionProvider;
import valnonix.apps.libcommon.ads.view.SingleChildHelper;
import valnonix.apps.libcommon.log.Logger;

/**
 * Shows in-house ads in a container, switching to the next one on each {@link #start()}.
 */
public final class InHouseAdController implements Step {
    private ViewGroup container;
    private InHouseAdInfo trackingInfo;
    // null after reset()
    private List<Pair<Integer, View.OnClickListener>> layoutActions;

    /**
     * Maps each layout id to its inflated view, or null until it is inflated
     */
    private Map<Integer, View> inflatedViews;
    private int currentIndex = 0;

    /**
     * Creates the controller and prepares the shuffled ad list. Call {@link #start()} to show an ad.
     */
    public InHouseAdController(ViewGroup container, MenuActionProvider provider, String placement) {
        this.container = AdContainerResolver.resolveAdContainer(container);
        trackingInfo = new InHouseAdInfo(placement);
        loadAds(provider);
    }

    /**
     * Replaces the current ad with the next one.
     */
    @Override
    public final void start() {
        View resultView = null;
        // An empty list shows nothing and clears the container rather than failing.
        if (!layoutActions.isEmpty()) {
            Pair<Integer, View.OnClickListener> item = layoutActions.get(currentIndex);

            // We cycle through all the ads, then start from the beginning
            if (currentIndex >= layoutActions.size() - 1) {
                currentIndex = 0;
            } else {
                currentIndex++;
            }

            // Inflate lazily on first use
            if (inflatedViews.get(item.first) == null) {
                // Inflated without a parent, so the layout root's own layout params are dropped;
                // the view is kept and reused on every later pass.
                View inflated = LayoutInflater.from(container.getContext()).inflate(item.first, null);

                // We handle the click in our own listener to implement internal tracking
                inflated.setOnClickListener(new TrackingClickListener(item.second, trackingInfo));
                inflatedViews.put(item.first, inflated);
            }

            // A view inflated on an earlier pass is reused, so its click listener is set only
            // once.
            resultView = inflatedViews.get(item.first);
        }
        SingleChildHelper.replaceChild(container, resultView);
    }

    @Override
    public final void reset() {
        // After this the controller can't be started again: start() would hit the nulled fields.
        container.removeAllViews();
        container = null;
        layoutActions = null;
        inflatedViews = null;
    }

    private void loadAds(MenuActionProvider provider) {
        layoutActions = provider.getLayoutActions();
        // An empty action list is rejected here, so start() always has an ad until reset().
        if (layoutActions.isEmpty()) {
            throw new RuntimeException("AdSettings.getInHouseAdLayoutsIdsAndActions not set");
        }

        // Shuffles the provider's list in place, so each controller gets its own random order.
        Collections.shuffle(layoutActions);
        // Every layout id starts mapped to null, which start() reads as not inflated yet.
        inflatedViews = new HashMap<>(layoutActions.size());
        for (Pair<Integer, View.OnClickListener> item : layoutActions) {
            inflatedViews.put(item.first, null);
        }
    }

    /**
     * Listener that wraps another listener and can track when an ad is clicked.
     */
    final static class TrackingClickListener implements View.OnClickListener {
        private View.OnClickListener delegate;
        private InHouseAdInfo info;

        public TrackingClickListener(View.OnClickListener delegate, InHouseAdInfo info) {
            this.delegate = delegate;
            this.info = info;
        }

        @Override
        public final void onClick(View v) {
            // The wrapped listener runs first; tracking follows it.
            delegate.onClick(v);
            new StringBuilder("InHouse ad click at ").append(info.placement);
            Logger.log(InHouseAdInfo.TAG);
        }
    }
}
