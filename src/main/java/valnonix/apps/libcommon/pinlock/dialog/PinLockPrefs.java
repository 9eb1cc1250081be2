/*
 * Wraps the private preferences file "pinLockDialogStateSettings" in a SettingsStore for the
 * recovery dialogs, keeping only the application context, not an activity.
 */
package valnonix.apps.libcommon.pinlock.dialog;

import android.content.Context;

import valnonix.apps.libcommon.settings.SettingsStore;

public final class PinLockPrefs {
    public Context context;
    public SettingsStore store;

    public PinLockPrefs(Context context) {
        this.context = context.getApplicationContext();
        this.store = new SettingsStore(
            this.context.getSharedPreferences("pinLockDialogStateSettings", Context.MODE_PRIVATE)
        );
    }
}
