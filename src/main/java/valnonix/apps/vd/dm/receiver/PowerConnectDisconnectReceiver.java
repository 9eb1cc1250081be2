/*
 * Converts power-connected and power-disconnected broadcasts into a charging state of true or
 * false, sent through a fresh `DownloadController`. Any other action is ignored.
 */
package valnonix.apps.vd.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.download.DownloadController;

public class PowerConnectDisconnectReceiver extends BroadcastReceiver {
    private static final String TAG = "PowerConnectDisconnectReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null action returns before `equals` is called on it.
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                new DownloadController().sendBatteryChargingState(true);
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                new DownloadController().sendBatteryChargingState(false);
            }
        } catch (Exception e) {
            // Failures are logged only under the tag, and the broadcast is otherwise dropped.
            Logger.logException(TAG);
        }
    }
}
