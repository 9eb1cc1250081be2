/*
 * Error notification for Android O and later, posted on its own channel. The channel is registered
 * with the system the first time build runs in the process. A static flag shared by all instances
 * tracks this, and createBuilder then targets the same channel id.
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

public final class OreoErrorNotification extends AbstractErrorNotification {

    /**
     * Static, so the channel is registered once per process rather than once per builder.
     */
    private static boolean channelCreated = false;

    public OreoErrorNotification(Context context) {
        super(context);
    }

    @Override
    protected final void ensureChannel() {
        if (!channelCreated) {
            // Importance, vibration and badge are fixed on the channel when it is created, and
            // they apply to every notification posted on it.
            NotificationChannel errorChannel = new NotificationChannel(
                    "DOWNLOAD_ERROR_CHANNEL_ID",
                    context.getString(R.string.notificationDownloadErrorChannelName),
                    NotificationManager.IMPORTANCE_LOW);
            errorChannel.enableVibration(true);
            new VibratorHelper(context);
            errorChannel.setVibrationPattern(new long[]{500L});
            errorChannel.setShowBadge(true);

            // NotificationManager comes from the builder's context, the same one used for the
            // channel name.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(errorChannel);

            channelCreated = true;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    protected final Notification.Builder createBuilder() {
        // This id has to match the one registered in ensureChannel.
        return new Notification.Builder(context, "DOWNLOAD_ERROR_CHANNEL_ID");
    }
}
