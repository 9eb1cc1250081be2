/*
 * Relays system broadcasts to the app's download machinery. Connectivity changes are passed on as
 * a service intent, and power state is passed on as a charging flag.
 */
package valnonix.apps.vd.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.download.DownloadService;

/**
 * Forwards every connectivity broadcast to DownloadService as ACTION_DOWNLOAD_CONNECTIVITY_CHANGE_IND; the
 * intent's own extras are not passed on.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloadController controller = new DownloadController();
            // The intent is built from the controller's own context rather than the broadcast's.
            // No data or URI is attached.
            controller.startService(new Intent(DownloadActions.ACTION_DOWNLOAD_CONNECTIVITY_CHANGE_IND, null, controller.context, DownloadService.class));
        } catch (Exception e) {
            // Any failure is logged and swallowed, so an exception never escapes `onReceive`.
            Logger.logException(TAG);
        }
    }
}
