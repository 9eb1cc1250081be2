/*
 * Finish notification for Android O and later, posted on its own channel. The channel is
 * registered with the system the first time build runs in the process. A static flag shared by all
 * instances tracks this, and createBuilder then targets the same channel id.
 */
package valnonix.apps.vd.dm.notification.impl;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import valnonix.apps.libcommon.device.VibratorHelper;
import valnonix.apps.vd.R;

public final class OreoFinishNotification extends AbstractFinishNotification {

    /**
     * Static, so the channel is registered once per process rather than once per builder.
     */
    private static boolean channelCreated = false;

    public OreoFinishNotification(Context context) {
        super(context);
    }

    @Override
    protected final void ensureChannel() {
        if (!channelCreated) {
            // Importance, vibration and badge are fixed on the channel when it is created, and
            // they apply to every finish notification posted on it.
            NotificationChannel finishChannel = new NotificationChannel(
                    "DOWNLOAD_FINISH_CHANNEL_ID",
                    context.getString(R.string.notificationDownloadFinishedChannelName),
                    NotificationManager.IMPORTANCE_LOW);
            finishChannel.enableVibration(true);
            new VibratorHelper(context);
            finishChannel.setVibrationPattern(new long[]{500L});
            finishChannel.setShowBadge(true);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(finishChannel);

            channelCreated = true;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    protected final Notification.Builder createBuilder() {
        // This id has to match the one registered in ensureChannel.
        return new Notification.Builder(context, "DOWNLOAD_FINISH_CHANNEL_ID");
    }
}
