package valnonix.apps.libcommon.adblock;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.settings.SettingsStore;

/**
 * Provides access to miner blocking preferences through {@code SettingsStore}.
 */
public class MinerBlockPrefs {

  private static final String TAG = "h";
  private final static SettingsStore prefs=new SettingsStore(AppGlobals.sharedPreferences);
  private final static boolean defaultEnabled=AppGlobals.getBooleanResource(R.bool.minerBlockEnableDefaultValue);


  /**
   * @return {@code true} if miner blocking is enabled
   */
  public static boolean isMinerBlockEnabled()
  {
    // Falls back to the resource default when the user never set the preference.
    return prefs.getBoolean("minerBlockEnable", defaultEnabled);
  }

  /**
   * @return {@code true} if miner blocking is disabled
   */
  public static boolean isMinerBlockDisabled()
  {
    // Always the inverse of isMinerBlockEnabled, so the policy's two answers never agree.
    return !isMinerBlockEnabled();
  }
}
