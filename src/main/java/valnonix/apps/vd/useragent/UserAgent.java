/*
 * Returns the user-chosen agent from AppSettings when the default is not selected. Otherwise it
 * returns a built-in string, chosen once by device type and cached in a static field for the life
 * of the process.
 */
package valnonix.apps.vd.useragent;

import android.os.Build;

import valnonix.apps.libcommon.device.DeviceInfo;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;

public final class UserAgent {

	private static String userAgent;

	public static String getUserAgent() {
		if (AppSettings.isDefaultUserAgent()) {
			initUserAgent();
			return userAgent;
		} else {
			return AppSettings.getUserAgent();
		}
	}

	private static void initUserAgent() {
		if (userAgent != null) {
			return;
		}
		// On API 20 and above, DeviceInfo decides between the tablet and phone strings. Below that
		// the cache holds an empty string, which is non-null and so is never recomputed.
		if (Build.VERSION.SDK_INT >= 20) {
			DeviceInfo deviceInfo = new DeviceInfo(MyApplication.getInstance());
			userAgent = deviceInfo.isTablet() ? "Mozilla/5.0 (Linux; Android 4.4.2; KYY23 Build/106.0.2a00) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Safari/537.36" : "Mozilla/5.0 (Linux; Android 4.4.2; KYY23 Build/106.0.2a00) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";
		} else {
			userAgent = "";
		}
	}

}
