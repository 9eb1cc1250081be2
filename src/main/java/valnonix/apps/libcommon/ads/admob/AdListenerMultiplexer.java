/*
 * Fans each AdMob callback out to a list of listeners, because an ad object takes only one
 * AdListener. Listeners are called in the order they were added, and a listener that is already in
 * the list is not added again. The ad classes add logging, failure and no-fill listeners here and
 * then install the multiplexer as the single listener.
 */
package valnonix.apps.libcommon.ads.admob;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches all callbacks to all listeners
 */
public final class AdListenerMultiplexer extends AdListener {

    /**
     * Insertion order is the dispatch order. If one listener throws, the listeners after it get no
     * call for that event.
     */
    private List<AdListener> listeners = new ArrayList<>();

    /**
     * Add new listener if it is not yet added to this collection
     *
     * @param listener New listener
     */
    public final void addListener(final AdListener listener) {
        // Duplicates are detected with equals(), so adding the same instance twice still gives
        // only one call per event.
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public final void onAdLoaded() {
        for (AdListener listener : this.listeners) {
            listener.onAdLoaded();
        }
    }

    @Override
    public final void onAdOpened() {
        for (AdListener listener : this.listeners) {
            listener.onAdOpened();
        }
    }

    @Override
    public final void onAdClosed() {
        for (AdListener listener : this.listeners) {
            listener.onAdClosed();
        }
    }

    /**
     * The same error code goes to every listener, so AdFailureListener can log it and
     * NoFillListener can react to NO_FILL.
     */
    @Override
    public final void onAdFailedToLoad(final int errorCode) {
        for (AdListener listener : this.listeners) {
            listener.onAdFailedToLoad(errorCode);
        }
    }

    @Override
    public final void onAdLeftApplication() {
        for (AdListener listener : this.listeners) {
            listener.onAdLeftApplication();
        }
    }
}
