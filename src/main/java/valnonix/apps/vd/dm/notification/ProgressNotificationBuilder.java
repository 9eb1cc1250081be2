/*
 * Fluent builder contract for a download progress notification. Each setter returns the builder,
 * and build makes the Notification from the id, title, pending flag and percent.
 */
package valnonix.apps.vd.dm.notification;

import android.app.Notification;

public interface ProgressNotificationBuilder {
	ProgressNotificationBuilder setNotificationId(int notificationId);
	
	ProgressNotificationBuilder setTitle(String title);

	ProgressNotificationBuilder setPending(boolean isPending);

	ProgressNotificationBuilder setPercent(int percent);
	
	Notification build();
}
