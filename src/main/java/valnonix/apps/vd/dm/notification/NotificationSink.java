/*
 * Destination that posts or cancels notifications by integer id; ActiveChecker reports ongoing
 * activity.
 */
package valnonix.apps.vd.dm.notification;

import android.app.Notification;

public interface NotificationSink {
  interface ActiveChecker {
    boolean isActive();
  }

  void notify(int id, Notification notification);

  void cancel(int id);
}
