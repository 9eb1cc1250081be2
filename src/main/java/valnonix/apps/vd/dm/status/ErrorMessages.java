package valnonix.apps.vd.dm.status;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.util.DownloadErrorMessages;
import valnonix.apps.vd.util.NetworkChecker;

/**
 * Picks the user-facing text for a failed download, refining connection-lost errors by the current network
 * state.
 */
public final class ErrorMessages {

  private static final String connectionDownMessage;
  private static final String wifiDownMessage;

  static {
    connectionDownMessage = MyApplication.getInstance().getString(R.string.notificationDownloadErrorConnectionDown);
    wifiDownMessage = MyApplication.getInstance().getString(R.string.notificationDownloadErrorWifiDown);
  }

  public static String getErrorMessage(DownloadItem download) {
    // Connection-lost errors (2004) are reported as connectivity problems: no network at all, then
    // Wi-Fi-only policy without Wi-Fi, else connection lost.
    if (download.isConnectionLost()) {
      if (!NetworkChecker.isAnyConnected()) {
        return connectionDownMessage;
      } else if (!NetworkChecker.isAnyNetworkAllowed() && !NetworkChecker.isWifiConnected()) {
        return wifiDownMessage;
      } else {
        return DownloadErrorMessages.getConnectionLostMessage();
      }
    }
    return DownloadErrorMessages.getErrorMessage(download.errorCode);
  }
}
