/*
 * Reports whether Wi-Fi or mobile data is connected by asking the ConnectivityManager obtained at
 * construction for each network type's NetworkInfo.
 */
package valnonix.apps.libcommon.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import valnonix.apps.libcommon.log.Logger;

public class NetworkChecker {
	private ConnectivityManager connectivityManager;

	public NetworkChecker(Context context) {
		connectivityManager = (ConnectivityManager) context .getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public final boolean isConnected() {
		// Wi-Fi is checked first; the mobile network is queried only when Wi-Fi is not connected.
		return isWifiConnected() || isMobileConnected();
	}

	public final boolean isWifiConnected() { 
		try {
			NetworkInfo wifiNetwork = 
					connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
			// getNetworkInfo can return null when the device lacks this network type; the
			// resulting exception, like any other, is caught and reported as not connected.
			return wifiNetwork.isConnected();			
		} catch (Exception e) {
			Logger.i(TAG);
			return false;
		}
	} 

	public final boolean isMobileConnected() {
		try {
			NetworkInfo mobileNetwork = 
					connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 			
			return mobileNetwork.isConnected(); 
		} catch (Exception e) {
			Logger.i(TAG);
			return false;
		} 
	}
	
	private static final String TAG = "a";
}
