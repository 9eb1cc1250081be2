/*
 * Creates the PendingIntent that opens MasterActivity with the start view name in the
 * APP_START_VIEW extra. The request code is always 0 and FLAG_UPDATE_CURRENT is set, so each call
 * overwrites the extra of one shared PendingIntent.
 */
package valnonix.apps.vd.dm.notification.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import valnonix.apps.vd.activity.MasterActivity;

public final class NotificationIntents {
    public static PendingIntent createViewIntent(Context context, String startView) {
        Intent intent = new Intent(context, MasterActivity.class);
        intent.putExtra("APP_START_VIEW", startView);
        return PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
