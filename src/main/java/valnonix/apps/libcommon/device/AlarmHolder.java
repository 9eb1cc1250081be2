/*
 * Looks up the platform alarm service once from the given context and exposes it through a public
 * field.
 */
package valnonix.apps.libcommon.device;

import android.app.AlarmManager;
import android.content.Context;

public final class AlarmHolder {
    public AlarmManager alarmManager;

    public AlarmHolder(final Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
