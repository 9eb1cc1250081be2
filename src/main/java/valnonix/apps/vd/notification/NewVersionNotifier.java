/*
 * Points the shared new-app notifier at this app's fixed notification URL; all the behavior comes
 * from NewAppNotifier.
 */
package valnonix.apps.vd.notification;

import android.content.Context;

import valnonix.apps.libcommon.newapp.NewAppNotifier;

public final class NewVersionNotifier extends NewAppNotifier {

	private static final String NOTIFICATION_URL = "https://notifier.example/notification/new_version_vd";

	public NewVersionNotifier(Context context) {
		super(context, NOTIFICATION_URL);
	}

}
