/*
 * Forwards notify and cancel unchanged to the wrapped sink, holding this wrapper's monitor so
 * calls from several threads never overlap.
 */
package valnonix.apps.vd.dm.notification;

import android.app.Notification;

public final class SynchronizedNotificationSink implements NotificationSink {

  public SynchronizedNotificationSink(NotificationSink sink) {
    this.sink = sink;
  }

  @Override
  public final synchronized void notify(int id, Notification notification) {
    sink.notify(id, notification);
  }

  @Override
  public final synchronized void cancel(int id) {
    sink.cancel(id);
  }

  private NotificationSink sink;
}
