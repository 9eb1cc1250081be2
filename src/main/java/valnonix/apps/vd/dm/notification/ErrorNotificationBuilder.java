package valnonix.apps.vd.dm.notification;

import android.app.Notification;

/**
 * Builder for the download error notification; title and text are both set before build().
 */
public interface ErrorNotificationBuilder {

	/**
	 * Returns the builder, so setTitle and setText calls can be chained.
	 */
	ErrorNotificationBuilder setTitle(String title);

	ErrorNotificationBuilder setText(String text);

	Notification build();
}
