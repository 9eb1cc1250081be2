/*
 * Limits flushes through a DbLoadMonitor to at most one per two seconds for a named slot.
 * throttledUpdate acts only once the interval has passed, and then either flushes or, if the
 * monitor reports overload, skips. Both outcomes restart the interval. forceUpdate flushes at
 * once, whatever the time.
 */
package valnonix.apps.vd.dm.download.task;

import android.os.SystemClock;

import valnonix.apps.libcommon.log.Logger;

public class DbUpdateThrottle {
    private static final String TAG = "k";

    private DbLoadMonitor dbLoadMonitor;
    private long lastUpdateTime;
    private String slotName;
    /**
     * Time that should pass since the previous DB update
     */
    private long minIntervalMs;

    public DbUpdateThrottle(String slotName, DbLoadMonitor dbLoadMonitor) {
        minIntervalMs = 2 * 1000;
        // Zero lets the first throttledUpdate act as soon as the device has been up for two
        // seconds.
        lastUpdateTime = 0;
        this.slotName = slotName;
        this.dbLoadMonitor = dbLoadMonitor;
    }

    public final void throttledUpdate() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // interval holds steady.
        if (SystemClock.elapsedRealtime() - lastUpdateTime >= minIntervalMs) {
            if (dbLoadMonitor.isOverloaded()) {
                skipOverloaded();
            } else {
                forceUpdate();
            }
        }
    }

    public final void forceUpdate() {
        dbLoadMonitor.flush();
        lastUpdateTime = SystemClock.elapsedRealtime();
    }

    private void skipOverloaded() {
        new StringBuilder().append(slotName).append(" - DB is overloaded. SKIPPING update slot.");
        Logger.d(TAG);
        // Restarting the interval here makes an overloaded monitor wait another two seconds before
        // it is checked again, rather than on every call.
        lastUpdateTime = SystemClock.elapsedRealtime();
    }
}
