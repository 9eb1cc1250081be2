package valnonix.apps.libcommon.adblock;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.settings.SettingsStore;

/**
 * Provides access to adblock preferences through {@code SettingsStore}.
 */
public final class AdBlockPrefs
{
  /**
   * Both values are read once when the class loads, so AppGlobals must be set up before first use.
   */
  private final static SettingsStore prefs=new SettingsStore(AppGlobals.sharedPreferences);
  private final static boolean defaultEnabled=AppGlobals.getBooleanResource(R.bool.adBlockEnableDefaultValue);

  /**
   *
   * @return {@code true} if ad blocking is enabled
   */
  public static boolean isAdBlockEnabled()
  {
    return prefs.getBoolean("adBlockEnable",defaultEnabled);
  }

  /**
   *
   * @return {@code true} if ad blocking is disabled
   */
  public static boolean isAdBlockDisabled()
  {
    return !isAdBlockEnabled();
  }

  /**
   * @return filter list update related policy
   */
  public static FilterListUpdatePolicy getFilterListUpdatePolicy()
  {
    // A missing or unknown stored name makes valueOf throw, which falls back to WiFi-only updates.
    try
    {
      return FilterListUpdatePolicy.valueOf(prefs.getString("adBlockFilterListUpdatePolicy",""));
    }
    catch(Exception e)
    {
      return FilterListUpdatePolicy.AUTOMATIC_ONLY_WIFI;
    }
  }

  /**
   * Identifies possible variants of automatic filter list updating.
   */
  public enum FilterListUpdatePolicy
  {
    /**
     * Allows automatic filter list updating over WiFi network only.
     */
    AUTOMATIC_ONLY_WIFI,

    /**
     * Allows automatic filter list updating over WiFi and mobile networks.
     */
    AUTOMATIC_ANY,

    /**
     * Disables automatic filter list updating. User have to manually update filter lists when needed.
     */
    MANUAL
  }
}
