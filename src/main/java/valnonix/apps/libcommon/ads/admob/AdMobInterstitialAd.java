package valnonix.apps.libcommon.ads.admob;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

import valnonix.apps.libcommon.ads.core.AdConfig;
import valnonix.apps.libcommon.ads.displayer.Displayer;
import valnonix.apps.libcommon.ads.view.ActionCallback;

/**
 * Wraps an AdMob interstitial as a Displayer. The constructor sets the ad unit and installs a
 * multiplexer of logging and no-fill listeners. show() only starts a load when no ad is ready.
 * canShow() displays a ready ad, immediately requests the next one and reports whether anything
 * was shown. A caller therefore needs show() to prefetch before canShow() can succeed.
 */
public class AdMobInterstitialAd implements Displayer {

    private static final String TAG = AdMobInterstitialAd.class.getSimpleName();

    private InterstitialAd interstitialAd;
    private AdConfig config;

    public AdMobInterstitialAd(
        final Context context,
        final AdConfig adConfig,
        final String location,
        final ActionCallback callback
    ) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adConfig.getAdUnitId());

        AdListenerMultiplexer multiplexer = new AdListenerMultiplexer();
        multiplexer.addListener(new AdLoadListener(location));
        multiplexer.addListener(new AdFailureListener(location));
        multiplexer.addListener(new AdClickListener(location));
        // On a no-fill failure the caller's ActionCallback runs.
        multiplexer.addListener(new NoFillListener(callback));

        interstitialAd.setAdListener(multiplexer);
        this.config = adConfig;
    }

    /**
     * There is nothing to release, so resetting does nothing.
     */
    @Override
    public final void reset() {}

    @Override
    public final void show() {
        if (!interstitialAd.isLoaded()) {
            requestAd();
        }
    }

    @Override
    public final boolean canShow() {
        // If an ad is ready it is shown and a replacement load starts straight away, so a later
        // call can succeed. Otherwise the method returns false and shows nothing.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            requestAd();
            return true;
        }
        return false;
    }

    private void requestAd() {
        // A new request is built on every load, so the personalization and consent check in
        // AdRequestBuilder is evaluated again each time.
        interstitialAd.loadAd(new AdRequestBuilder(TAG, this.config).build());
    }
}
