// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, an ad service): ad events, each a
// no-op until overridden, as in the SDK.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }
}
