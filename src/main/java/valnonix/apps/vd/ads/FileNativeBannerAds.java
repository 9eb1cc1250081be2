/*
 * Builds a three-step Chain for one file list container, added in this order: the first-layer
 * AdMob native config, the fill AdMob config, then in-house banners. Only the AdMob steps get the
 * inherited callback.
 */
package valnonix.apps.vd.ads;

import android.view.ViewGroup;

import valnonix.apps.libcommon.ads.chain.Chain;
import valnonix.apps.libcommon.ads.admob.AdMobNativeAd;
import valnonix.apps.libcommon.inhouse.InHouseAdController;

public final class FileNativeBannerAds extends Chain {

    public FileNativeBannerAds(final ViewGroup container) {
        addStep(new AdMobNativeAd(container, AdProviders.fileBannerLayer1(), "FileNativeBanner_AdMobLayer1", callback));
        addStep(new AdMobNativeAd(container, AdProviders.fileBannerFill(), "FileNativeBanner_AdMob", callback));
        addStep(new InHouseAdController(container, AdProviders.fileInHouseBanners(), "FileNativeBanner_InHouse"));
    }
}
