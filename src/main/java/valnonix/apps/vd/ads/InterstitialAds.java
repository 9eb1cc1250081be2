/*
 * A static entry point to one interstitial displayer stack, built on first use. The stack is
 * InterstitialAdLayers wrapped in a TimeGuardedDisplayer, then in a GatedDisplayer, all on the
 * application context. show and canShow delegate to the outer gate. isAllowedToShow also requires
 * the ExpiryTimer to have expired, and resetDelay records a new start for that timer.
 */
package valnonix.apps.vd.ads;

import valnonix.apps.libcommon.ads.displayer.Displayer;
import valnonix.apps.libcommon.ads.displayer.GatedDisplayer;
import valnonix.apps.libcommon.ads.displayer.TimeGuardedDisplayer;
import valnonix.apps.libcommon.expiry.ExpiryTimer;
import valnonix.apps.vd.application.MyApplication;

public final class InterstitialAds {

    public static void show() {
        getManager().show();
    }

    public static boolean canShow() {
        return getManager().canShow();
    }

    public static boolean isAllowedToShow() {
        // While the delay is still running, this returns false without touching or building the
        // manager.
        if (interstitialDelayPrefs.isExpired()) {
            return canShow();
        }
        return false;
    }

    /**
     * Resets the interstitial manager if it has been created, and drops it: a reset chain holds no
     * displayers, so the next main screen gets a new one.
     */
    public static void destroy() {
        if (interstitialManager !=null) {
            interstitialManager.reset();
            interstitialManager = null;
        }
    }

    public static void resetDelay() {
        interstitialDelayPrefs.record();
    }

    private static Displayer getManager() {
        if (interstitialManager == null) {
            interstitialManager = createManager();
        }
        return interstitialManager;
    }

    private static Displayer createManager() {
        Displayer layers = new InterstitialAdLayers(MyApplication.getInstance(), "Interstitial");
        Displayer delayedLayers = new TimeGuardedDisplayer(MyApplication.getInstance(), layers);
        return new GatedDisplayer(MyApplication.getInstance(), delayedLayers);
    }

    private static Displayer interstitialManager;

    /**
     * The timer is built when the class initializes, so MyApplication.getInstance must already be
     * set the first time InterstitialAds is used.
     */
    private static ExpiryTimer interstitialDelayPrefs = new ExpiryTimer(
            MyApplication.getInstance(), "PrefsInterstitialSingleton", "FIRST_AD_SHOW_ON_PAGE_LOAD_DELAY_KEY", 5L);
}
