// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK, an ad service): every load
// answers "no fill" on the main looper, so nothing is ever loaded and the app's own fallbacks run.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        // no SDK behind this stand-in, so the context is not needed
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; with none ever loaded there is nothing to show, as in the SDK before a load. */
    public void show() {
        android.util.Log.w("Ads", "The interstitial has not loaded: " + adUnitId);
    }

    public void loadAd(AdRequest request) {
        AdRequest.postNoFill(adListener);
    }
}
