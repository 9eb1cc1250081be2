// Stand-in for com.google.android.gms.ads.formats.UnifiedNativeAd (Google Mobile Ads SDK, an ad service): the
// assets of a loaded native ad. This stand-in serves no ads, so no instance is ever made.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract List<NativeAd.Image> getImages();

    public abstract Double getStarRating();
}
