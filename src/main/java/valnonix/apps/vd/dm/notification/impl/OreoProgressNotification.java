/*
 * Progress notification for Android O and later, posted on its own low-importance channel with no
 * badge. The channel is registered the first time build runs in the process, tracked by a static
 * flag, and createBuilder then targets that channel id.
 */
package valnonix.apps.vd.dm.notification.impl;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import valnonix.apps.vd.R;

public final class OreoProgressNotification extends AbstractProgressNotification {

    /**
     * Static, so the channel is registered once per process rather than once per builder.
     */
    private static boolean channelCreated = false;

    public OreoProgressNotification(Context context) {
        super(context);
    }

    @Override
    protected final void ensureChannel() {
        if (!channelCreated) {
            NotificationChannel progressChannel = new NotificationChannel(
                    "DOWNLOAD_PROGRESS_CHANNEL_ID",
                    context.getString(R.string.notificationDownloadingChannelName),
                    NotificationManager.IMPORTANCE_LOW);
            // No badge is shown for progress updates on this channel.
            progressChannel.setShowBadge(false);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(progressChannel);

            channelCreated = true;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    protected final Notification.Builder createBuilder() {
        // This id has to match the one registered in ensureChannel.
        return new Notification.Builder(context, "DOWNLOAD_PROGRESS_CHANNEL_ID");
    }
}
