/*
 * Reads the PIN lock settings from the app's shared preferences through a SettingsStore, falling
 * back to resource defaults when a key is absent.
 */
package valnonix.apps.libcommon.pinlock.config;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.settings.SettingsStore;

public final class PinLockConfig {
    /**
     * These are built when the class loads, so AppGlobals must already be set up before this class
     * is first used.
     */
    private static final SettingsStore store = new SettingsStore(AppGlobals.sharedPreferences);

    private static final boolean enabledDefault = AppGlobals.getBooleanResource(
        R.bool.pinLockEnableDefaultValue);
    private static final String timeoutDefault =
        AppGlobals.application.getString(R.string.pinLockTimeoutDefaultValue);

    public static boolean isEnabled() {
        return store.getBoolean("pinLockEnable", enabledDefault);
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }

    /**
     * A stored 30 returns 30000; a value above 2147483 seconds overflows int.
     */
    public static int getTimeoutMillis() {
        // stored in seconds
        return store.getInt("pinLockTimeout", timeoutDefault) * 1000;
    }
}
