// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK, an ad service): only its class
// literal is used, as the key of the network extras bundle in AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
