package valnonix.apps.libcommon.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.log.Logger;

/**
 * Retrieves configuration values for AdMob from the app's AndroidManifest.xml file
 */
public class AdMobConfig {
	
	// singleton with hard-coded instance
    private static final AdMobConfig instance = new AdMobConfig();

	// tag for logging
	private static final String tag = "a";

	public static AdMobConfig getInstance() {
		return instance;
	}
	
	/**
	 * Fetches the AdMob application id from the application's manifest meta-data
	 * @return the AdMob application id
	 */
	public static String getApplicationId() {
		// Reads from the application held in AppGlobals, so that must be set before this is
		// called.
		try {
			// get application context
			final Context context = AppGlobals.application;

			// get package name
			final String name = context.getPackageName();

			// get application info
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(name, PackageManager.GET_META_DATA);

			// return id
			return info.metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package yields null; a missing meta-data bundle is not caught here.
			Logger.error(tag);
			return null;
		}
	}
}
