/*
 * Holds a Context for notification code, plus a static enabled flag that all instances share. The
 * class is marked for the Oreo API level.
 */
package valnonix.apps.vd.dm.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
public final class NotificationContext {

    public Context context;

    public static boolean enabled;

    public NotificationContext(Context context) {
        this.context = context;
    }
}
