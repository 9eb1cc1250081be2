/*
 * Builds the ongoing notification for a running or queued download. Setters store boxed values so
 * build can tell an unset value from zero or false, and build refuses to run until id, title,
 * pending flag and percent are all set. The pending flag and percent choose the text and the bar.
 * Subclasses supply the channel setup and the builder.
 */
package valnonix.apps.vd.dm.notification.impl;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import valnonix.apps.vd.R;
import valnonix.apps.vd.dm.notification.ProgressNotificationBuilder;

public abstract class AbstractProgressNotification implements ProgressNotificationBuilder {

    Context context;
    // PARAMETERS
    private Integer notificationId;
    private String title;
    private Boolean pending;
    private Integer percent;
    private String pendingText;
    private String downloadingText;

    /**
     * Both texts are read from resources once per builder, not on every build.
     */
    public AbstractProgressNotification(Context context) {
        this.context = context;
        this.downloadingText = context.getString(R.string.notificationDownloadingText);
        this.pendingText = context.getString(R.string.downloadPending);
    }

    @Override
    public final ProgressNotificationBuilder setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    @Override
    public final ProgressNotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public final ProgressNotificationBuilder setPercent(int percent) {
        this.percent = Integer.valueOf(percent);
        return this;
    }

    @Override
    public final ProgressNotificationBuilder setPending(boolean pending) {
        this.pending = Boolean.valueOf(pending);
        return this;
    }

    @Override
    public final Notification build() {
        if (title == null) {
            throw new RuntimeException("Title not set in download progress notification builder");
        }

        if (pending == null) {
            throw new RuntimeException("IsPending flag not set in download progress notification builder");
        }

        if (percent == null) {
            throw new RuntimeException("Percent progress not set in download progress notification builder");
        }

        if (notificationId == null) {
            throw new RuntimeException("Notification id not set in download progress notification builder");
        }

        ensureChannel();

        Notification.Builder builder = createBuilder()
                .setSmallIcon(R.drawable.ic_stat_notify_download_progress)
                .setContentTitle(title)
                .setContentText(pending ?
                        pendingText :
                        percent == 0 ?
                                downloadingText :
                                downloadingText + " (" + percent.toString() + "%)")
                .setProgress(100, pending ? 0 : percent, !pending && percent == 0)
                .setOngoing(true)
                .setContentIntent(
                        NotificationIntents
                                .createViewIntent(context, "SHOW_DOWNLOAD_VIEW_PARAM"));

        // setSortKey exists only from API 20, so older devices skip it. Keys compare as strings,
        // so id 10 sorts before id 9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setSortKey(notificationId.toString());
        }

        return builder.build();
    }

    protected abstract void ensureChannel();
    protected abstract Notification.Builder createBuilder();
}
