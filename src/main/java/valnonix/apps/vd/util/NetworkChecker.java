/*
 * Answers connectivity questions against the download-interface setting. canDownload is true only
 * when the setting is ONLY_WIFI with Wi-Fi connected, or ANY with any connection. Each query
 * builds a new library NetworkChecker from the application instance.
 */
package valnonix.apps.vd.util;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;

public class NetworkChecker {

	private static final String TAG = "c";

	protected NetworkChecker() {
		super();
	}

	public static boolean isAnyConnected() {
		return getNetworkInfo().isConnected();
	}

	public static boolean isWifiConnected() {
		return getNetworkInfo().isWifiConnected();
	}

	public static boolean canDownload() {
		// Any exception while reading the setting or the network state is logged under the tag,
		// and the method falls through to false.
		try {
			AppSettings.DownloadInterface downloadInterface = AppSettings.getDownloadInterface();
			if (downloadInterface == AppSettings.DownloadInterface.ONLY_WIFI && getNetworkInfo().isWifiConnected()) {
				return true;
			}
			if (downloadInterface == AppSettings.DownloadInterface.ANY && getNetworkInfo().isConnected()) {
				return true;
			}
		} catch (Exception exception) {
			Logger.warn(TAG);
		}
		return false;
	}

	public static boolean isAnyNetworkAllowed() {
		return AppSettings.getDownloadInterface() == AppSettings.DownloadInterface.ANY;
	}

	private static valnonix.apps.libcommon.net.NetworkChecker getNetworkInfo() {
		return new valnonix.apps.libcommon.net.NetworkChecker(MyApplication.getInstance());
	}

}
