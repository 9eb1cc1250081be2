/*
 * Posts and cancels notifications directly, and on the first notify starts a background
 * HandlerThread whose looper runs this object once a second for as long as the checker reports
 * active. When the checker turns inactive the looper is quit and running is cleared, so the next
 * notify starts a fresh thread.
 */
package valnonix.apps.vd.dm.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import valnonix.apps.libcommon.log.Logger;

/**
 * This class is not thread safe and must be used from a single thread only.
 */
public class TimeIntervalNotifier implements Runnable, NotificationSink {

  private static final String TAG = "c";
  private NotificationManager notificationManager;
  private boolean running;
  private ActiveChecker activeChecker;
  private Handler handler;

  public TimeIntervalNotifier(NotificationManager notificationManager, ActiveChecker checker) {
    this.notificationManager = notificationManager;
    this.activeChecker = checker;
    this.running = false;
  }

  @Override
  public final void notify(int id, Notification notification) {
    notificationManager.notify(id, notification);
    if (!running) {
      Logger.debug(TAG);
      HandlerThread handlerThread =
          new HandlerThread("TimeIntervalNotificationLooperThread",
              Process.THREAD_PRIORITY_BACKGROUND);
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
      // Runs the first check at once; later checks are scheduled by run itself.
      handler.post(this);
      running = true;
    }
  }

  @Override
  public final void cancel(int id) {
    notificationManager.cancel(id);
  }

  @Override
  public void run() {
    if (activeChecker.isActive()) {
      handler.postDelayed(this, 1000);
    } else {
      if (running) {
        Logger.debug(TAG);
        handler.removeCallbacks(this);
        // Quitting ends the thread; handler keeps the dead looper until the next notify replaces
        // it.
        handler.getLooper().quit();
        running = false;
      }
    }
    Logger.verbose(TAG);
  }
}
