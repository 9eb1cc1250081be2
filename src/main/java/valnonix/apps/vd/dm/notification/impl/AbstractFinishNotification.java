/*
 * Builds the notification for a finished download from a title, with fixed text from resources.
 * Subclasses decide channel setup and builder creation. build requires a title, runs ensureChannel
 * before createBuilder, and attaches an intent that opens the file view and dismisses the
 * notification when tapped.
 */
package valnonix.apps.vd.dm.notification.impl;

import android.app.Notification;
import android.content.Context;

import valnonix.apps.vd.R;
import valnonix.apps.vd.dm.notification.FinishNotificationBuilder;

public abstract class AbstractFinishNotification implements FinishNotificationBuilder {

    Context context;
    // PARAMETERS
    private String title;

    public AbstractFinishNotification(Context context) {
        this.context = context;
    }

    @Override
    public final FinishNotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public final Notification build() {
        // The title is the only value callers must set; without it build throws a
        // RuntimeException.
        if (title == null) {
            throw new RuntimeException("Title not set in download finish notification builder");
        }

        // This must run before createBuilder, since the Oreo builder names a channel that has to
        // exist.
        ensureChannel();

        Notification notification = createBuilder()
                .setSmallIcon(R.drawable.ic_stat_notify_download_finished)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.notificationDownloadFinishedText))
                .setContentIntent(
                        NotificationIntents
                                .createViewIntent(context, "SHOW_FILE_VIEW_PARAM"))
                .setAutoCancel(true)
                .build();

        return notification;
    }

    protected abstract void ensureChannel();
    protected abstract Notification.Builder createBuilder();
}
