/*
 * Builds store page URLs for sibling apps, each ending in a utm_source parameter set to this app's
 * package name, and checks whether those apps are installed.
 */
package valnonix.apps.libcommon.links;

import valnonix.apps.libcommon.device.PackageChecker;
import valnonix.apps.libcommon.app.AppGlobals;

/**
 * Contains a list of store URLs for our apps. <code>utm_source</code> param is included automatically.
 */
public final class AppLinks {
    /**
     * Static initialisation reads AppGlobals.application, so it must be set before AppLinks is
     * first used, or class initialisation throws.
     */
    private final static String utmSuffix = "&utm_source=" + AppGlobals.application.getPackageName();
    private final static String vdStoreUrl = "https://play.google.com/store/apps/details?id=valnonix.apps.vd" + utmSuffix;
    private final static String instaVdStoreUrl = "https://play.google.com/store/apps/details?id=valnonix.apps.instavd" + utmSuffix;
    private final static String torrentStoreUrl = "https://play.google.com/store/apps/details?id=valnonix.apps.torrent" + utmSuffix;

    public static boolean isInstaVdNotInstalled() {
        // A new PackageChecker is created on each call, and the result is negated so that true
        // means the app is missing.
        return !new PackageChecker(AppGlobals.application).isPackageInstalled("valnonix.apps.instavd");
    }

    public static String getInstaVdUrl() {
        return instaVdStoreUrl;
    }

    public static boolean isTorrentNotInstalled() {
        return !new PackageChecker(AppGlobals.application).isPackageInstalled("valnonix.apps.torrent");
    }

    public static String getTorrentUrl() {
        return torrentStoreUrl;
    }

}
