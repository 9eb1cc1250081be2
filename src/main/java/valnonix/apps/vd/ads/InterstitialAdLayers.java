/*
 * Adds two AdMob interstitial displayers, first-layer then fill, both using the given context and
 * the inherited callback. A baseLabel of "Interstitial" yields the labels
 * "Interstitial_AdMobLayer1" and "Interstitial_AdMobFill".
 */
package valnonix.apps.vd.ads;

import android.content.Context;

import valnonix.apps.libcommon.ads.displayer.ChainDisplayer;
import valnonix.apps.libcommon.ads.admob.AdMobInterstitialAd;

public final class InterstitialAdLayers extends ChainDisplayer {

    public InterstitialAdLayers(final Context appContext, final String baseLabel) {
        addDisplayer(new AdMobInterstitialAd(appContext, AdProviders.interstitialLayer1(), baseLabel + "_AdMobLayer1", callback));
        addDisplayer(new AdMobInterstitialAd(appContext, AdProviders.interstitialFill(), baseLabel + "_AdMobFill", callback));
    }
}
