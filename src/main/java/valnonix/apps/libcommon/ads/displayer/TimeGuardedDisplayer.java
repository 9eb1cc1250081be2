package valnonix.apps.libcommon.ads.displayer;

import android.content.Context;

import valnonix.apps.libcommon.expiry.ExpiryTimer;

/**
 * Limits how often displays can be shown
 */
public final class TimeGuardedDisplayer implements Displayer {

    // delegate doing the actual work
    private Displayer delegate;

    // timer keeping showing times separate
    private ExpiryTimer guard;

    /**
     * Create time gated displayer
     *
     * @param context  context for storing time of last showing
     * @param delegate delegate doing actual work
     */
    public TimeGuardedDisplayer(Context context, Displayer delegate) {
        this.delegate = delegate;
        // The guard period is 300 in the timer's units, and the last-show time is kept in shared
        // storage under these names.
        guard = new ExpiryTimer(context,
                "PrefsTimeGuardedInterstitialDisplayer",
                "LAST_AD_SHOW_TIME_KEY", 300L);
    }

    @Override
    public final void show() {
        delegate.show();
    }

    /**
     * Check if the guard period since last show has expired
     *
     * @return true if guard expired and delegate can show
     */
    @Override
    public final boolean canShow() {
        // check if delegate want to and can show - save time stamp in that case
        final boolean isCanShow = guard.isExpired() && delegate.canShow();

        // update last showed time
        if (isCanShow) {
            // The time is recorded only after both the guard and the delegate allow showing.
            guard.record();
        }

        // return result
        return isCanShow;
    }

    @Override
    public final void reset() {
        delegate.reset();
    }
}
