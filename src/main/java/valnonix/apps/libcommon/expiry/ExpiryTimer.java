/*
 * Reports whether a set number of seconds has passed since the last call to record, which stores
 * the current epoch second in a private SharedPreferences file under the given key. Until record
 * runs, the stored time reads as zero.
 */
package valnonix.apps.libcommon.expiry;

import android.content.Context;
import android.content.SharedPreferences;

public final class ExpiryTimer {

    private SharedPreferences preferences;
    private String key;
    private long expiryPeriod;

    public ExpiryTimer(Context context, String prefsName, String key, long expiryPeriodSeconds) {
        this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.key = key;
        this.expiryPeriod = expiryPeriodSeconds;
    }

    public final boolean isExpired() {
        long nowTime = System.currentTimeMillis() / 1000;
        // Example: recorded at 1000 with a period of 60, the timer is not expired at 1059
        // (difference 59) and is expired at 1060.
        return nowTime - getRecordedTime() >= expiryPeriod;
    }

    public final void record() {
        long time = System.currentTimeMillis() / 1000;
        preferences.edit().putLong(key, time).apply();
    }

    private long getRecordedTime() {
        return preferences.getLong(key, 0);
    }
}
