/*
 * Hands out one lazily created ad configuration per slot: AdMob interstitial configs, first-layer
 * and fill native banner configs for the file and download lists, and an in-house banner provider
 * for each list. Each getter creates its object on the first call and returns that same object
 * afterwards. Every AdMob config reads AppSettings.isPersonalizeAds on each isPersonalized call,
 * so a settings change applies without rebuilding the config. The banner base classes fix the
 * layout and icon behavior per list, leaving each subclass only an ad unit id.
 */
package valnonix.apps.vd.ads;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import valnonix.apps.libcommon.ads.core.AdConfig;
import valnonix.apps.libcommon.ads.core.MenuActionProvider;
import valnonix.apps.libcommon.ads.core.NativeAdConfig;
import valnonix.apps.libcommon.links.AppLinks;
import valnonix.apps.libcommon.intents.FileChooserLauncher;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;

public final class AdProviders {

    public static AdConfig interstitialLayer1() {
        // MyApplication.getInstance is read only on the first call, so it must be ready by then.
        if (interstitialLayer1Ads == null) {
            interstitialLayer1Ads = new InterstitialLayer1Ads(MyApplication.getInstance());
        }
        return interstitialLayer1Ads;
    }

    public static AdConfig interstitialFill() {
        if (interstitialFillAds == null) {
            interstitialFillAds = new InterstitialFillAds(MyApplication.getInstance());
        }
        return interstitialFillAds;
    }

    public static NativeAdConfig fileBannerLayer1() {
        if (fileBannerLayer1Ads == null) {
            fileBannerLayer1Ads = new FileBannerLayer1Ads(MyApplication.getInstance());
        }
        return fileBannerLayer1Ads;
    }

    public static NativeAdConfig fileBannerFill() {
        if (fileBannerFillAds == null) {
            fileBannerFillAds = new FileBannerFillAds(MyApplication.getInstance());
        }
        return fileBannerFillAds;
    }

    /**
     * In-house providers need no context but are built in the same lazy way.
     */
    public static MenuActionProvider fileInHouseBanners() {
        if (fileInHouseBanners == null) {
            fileInHouseBanners = new FileInHouseBanners();
        }
        return fileInHouseBanners;
    }

    public static NativeAdConfig downloadBannerLayer1() {
        if (downloadBannerLayer1Ads == null) {
            downloadBannerLayer1Ads = new DownloadBannerLayer1Ads(MyApplication.getInstance());
        }
        return downloadBannerLayer1Ads;
    }

    public static NativeAdConfig downloadBannerFill() {
        if (downloadBannerFillAds == null) {
            downloadBannerFillAds = new DownloadBannerFillAds(MyApplication.getInstance());
        }
        return downloadBannerFillAds;
    }

    public static MenuActionProvider downloadInHouseBanners() {
        if (downloadInHouseBanners == null) {
            downloadInHouseBanners = new DownloadInHouseBanners();
        }
        return downloadInHouseBanners;
    }

    /**
     * Each field stays null until its getter first runs; nothing clears them.
     */
    private static AdConfig interstitialLayer1Ads;
    private static AdConfig interstitialFillAds;
    private static NativeAdConfig fileBannerLayer1Ads;
    private static NativeAdConfig fileBannerFillAds;
    private static MenuActionProvider fileInHouseBanners;
    private static NativeAdConfig downloadBannerLayer1Ads;
    private static NativeAdConfig downloadBannerFillAds;
    private static MenuActionProvider downloadInHouseBanners;

    /**
     * Pairs each in-house banner layout with the listener that opens its link. The private
     * constructor leaves creation to fileInHouseBanners.
     */
    static final class FileInHouseBanners extends MenuActionProvider {
        private FileInHouseBanners() {}

        @Override
        public List<Pair<Integer, View.OnClickListener>> getLayoutActions() {
            // Arrays.asList builds a new fixed-size list on every call, so callers cannot add or
            // remove entries.
            return Arrays.asList(
                    Pair.create(R.layout.file_vc_list_item_ad_in_house_banner_ivd, ivdClickListener),
                    Pair.create(R.layout.file_vc_list_item_ad_in_house_banner_torrent, torrentClickListener)
            );
        }
    }

    /**
     * Uses the same two listeners as FileInHouseBanners, paired with the download list layouts.
     */
    static final class DownloadInHouseBanners extends MenuActionProvider {
        private DownloadInHouseBanners() {}

        @Override
        public List<Pair<Integer, View.OnClickListener>> getLayoutActions() {
            return Arrays.asList(
                    Pair.create(R.layout.download_vc_list_item_ad_in_house_banner_ivd, ivdClickListener),
                    Pair.create(R.layout.download_vc_list_item_ad_in_house_banner_torrent, torrentClickListener)
            );
        }
    }

    /**
     * InterstitialAdLayers adds this one first, ahead of InterstitialFillAds.
     */
    static final class InterstitialLayer1Ads extends AdConfig {
        public InterstitialLayer1Ads(final Context appContext) {
            super(appContext);
        }

        @Override
        public boolean isPersonalized() {
            return AppSettings.isPersonalizeAds();
        }

        @Override public String getAdUnitId() { return "ADMOB_AD_UNIT_ID_1"; }
    }

    static final class InterstitialFillAds extends AdConfig {
        public InterstitialFillAds(final Context appContext) {
            super(appContext);
        }

        @Override
        public boolean isPersonalized() {
            return AppSettings.isPersonalizeAds();
        }

        @Override public String getAdUnitId() { return "ADMOB_AD_UNIT_ID_2"; }
    }

    static final class FileBannerLayer1Ads extends FileBannerBase {
        public FileBannerLayer1Ads(final Context appContext) {
            super(appContext);
        }

        @Override public String getAdUnitId() { return "ADMOB_AD_UNIT_ID_3"; }
    }

    static final class FileBannerFillAds extends FileBannerBase {
        public FileBannerFillAds(final Context appContext) {
            super(appContext);
        }

        @Override public String getAdUnitId() { return "ADMOB_AD_UNIT_ID_4"; }
    }

    /**
     * Settings shared by both file banner configs: the icon goes at the end, an empty icon slot is
     * kept, and the file list's native layout is used.
     */
    abstract static class FileBannerBase extends NativeAdConfig {
        public FileBannerBase(final Context appContext) {
            super(appContext);
        }

        @Override public int getIconMode() { return ImageMode.ICON_END; }

        @Override public boolean isPersonalized() {
            return AppSettings.isPersonalizeAds();
        }

        @Override public int getLayoutId() { return R.layout.file_vc_list_item_ad_admob_native_banner; }

        @Override public boolean shouldHideEmptyIcon() { return false; }
    }

    static final class DownloadBannerLayer1Ads extends DownloadBannerBase {
        public DownloadBannerLayer1Ads(final Context appContext) {
            super(appContext);
        }

        /**
         * Same unit id as FileBannerLayer1Ads; the two configs differ only in the layout that
         * comes from their base class.
         */
        @Override public String getAdUnitId() { return "ADMOB_AD_UNIT_ID_3"; }
    }

    static final class DownloadBannerFillAds extends DownloadBannerBase {
        public DownloadBannerFillAds(final Context appContext) {
            super(appContext);
        }

        /**
         * Shares its unit id with FileBannerFillAds.
         */
        @Override public String getAdUnitId() { return "ADMOB_AD_UNIT_ID_4"; }
    }

    /**
     * Matches FileBannerBase except that it uses the download list layout.
     */
    abstract static class DownloadBannerBase extends NativeAdConfig {
        public DownloadBannerBase(final Context appContext) {
            super(appContext);
        }

        @Override public int getIconMode() { return ImageMode.ICON_END; }

        @Override public boolean isPersonalized() {
            return AppSettings.isPersonalizeAds();
        }

        @Override public int getLayoutId() { return R.layout.download_vc_list_item_ad_admob_native_banner; }

        @Override public boolean shouldHideEmptyIcon() { return false; }
    }

    /**
     * Shared by both in-house providers. It passes the clicked view's context and the link from
     * AppLinks to FileChooserLauncher.open.
     */
    private static final View.OnClickListener ivdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            FileChooserLauncher.open(v.getContext(), AppLinks.getInstaVdUrl());
        }
    };

    /**
     * Works like ivdClickListener but with the torrent link.
     */
    private static final View.OnClickListener torrentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            FileChooserLauncher.open(v.getContext(), AppLinks.getTorrentUrl());
        }
    };
}
