/*
 * Fluent builder contract for the notification shown when a download finishes: set a title, then
 * build.
 */
package valnonix.apps.vd.dm.notification;

import android.app.Notification;

public interface FinishNotificationBuilder {

	FinishNotificationBuilder setTitle(String title);

	Notification build();
}
