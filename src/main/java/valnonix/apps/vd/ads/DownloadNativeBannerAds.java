/*
 * Builds a three-step Chain for one download list container, added in this order: the first-layer
 * AdMob native config, the fill AdMob config, then in-house banners. The two AdMob steps get the
 * inherited callback; the in-house step gets none.
 */
package valnonix.apps.vd.ads;

import android.view.ViewGroup;

import valnonix.apps.libcommon.ads.chain.Chain;
import valnonix.apps.libcommon.ads.admob.AdMobNativeAd;
import valnonix.apps.libcommon.inhouse.InHouseAdController;

public final class DownloadNativeBannerAds extends Chain {

    public DownloadNativeBannerAds(final ViewGroup container) {
        addStep(new AdMobNativeAd(container, AdProviders.downloadBannerLayer1(), "DownloadNativeBanner_AdMobLayer1", callback));
        addStep(new AdMobNativeAd(container, AdProviders.downloadBannerFill(), "DownloadNativeBanner_AdMob", callback));
        addStep(new InHouseAdController(container, AdProviders.downloadInHouseBanners(), "DownloadNativeBanner_InHouse"));
    }
}
