/*
 * Holds Wi-Fi and mobile connection flags read from a NetworkChecker; they are a snapshot that
 * changes only when refresh runs, which the constructor does first.
 */
package valnonix.apps.libcommon.net;

import android.content.Context;

public final class NetworkState {
    public NetworkChecker checker;
    public boolean wifiConnected;
    public boolean mobileConnected;

    public NetworkState(Context context) {
        this.checker = new NetworkChecker(context);

        refresh();
    }

    public final void refresh() {
        this.wifiConnected = checker.isWifiConnected();
        this.mobileConnected = checker.isMobileConnected();
    }
}
