/*
 * Builds the notification for a failed download from a title and a text, with pre-Oreo and Oreo
 * variants sharing this code. Subclasses supply the channel setup and the Notification.Builder.
 * build checks that both values are set, calls ensureChannel before createBuilder, and attaches an
 * intent that opens the download view.
 */
package valnonix.apps.vd.dm.notification.impl;

import android.app.Notification;
import android.content.Context;

import valnonix.apps.vd.R;
import valnonix.apps.vd.dm.notification.ErrorNotificationBuilder;

public abstract class AbstractErrorNotification implements
		ErrorNotificationBuilder {

	Context context;

	// PARAMETERS
	private String title;
	private String textPrefix;
	private String text;

	public AbstractErrorNotification(Context context) {
        	this.context = context;
        	// The prefix is read from resources once per builder, and build joins it to the text
        	// with a single space.
        	textPrefix = this.context.getString(R.string.notificationDownloadErrorTextPrefix);
	}

	@Override
	public final ErrorNotificationBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	@Override
	public final ErrorNotificationBuilder setText(String format) {
	    // The value is stored unformatted and later placed after the prefix.
	    text = format;
	    return this;
	}

	@Override
	public final Notification build() {
		// Title and text may be set in any order, but build throws a RuntimeException if either is
		// missing.
		if (title == null) {
			throw new RuntimeException("Title not set in download error notification builder");
		}

		if (text == null) {
            throw new RuntimeException("Text not set in download error notification builder");
        }

		// Channel setup has to come before createBuilder, because the Oreo builder refers to its
		// channel by id.
		ensureChannel();

        // Auto-cancel removes the notification once the user taps it to open the download view.
        Notification notification = createBuilder()
                .setSmallIcon(R.drawable.ic_stat_notify_download_error)
                .setContentTitle(title)
                .setContentText(textPrefix + " " + text)
                .setContentIntent(
                        NotificationIntents
                                .createViewIntent(context, "SHOW_DOWNLOAD_VIEW_PARAM"))
                .setAutoCancel(true)
                .build();

		return notification;
	}

	protected abstract void ensureChannel();
	protected abstract Notification.Builder createBuilder();
}
