/*
 * Persists one flag, in its own preferences file, recording whether the miner-block disable dialog
 * was shown. It reads false until it is marked, and nothing here clears it.
 */
package valnonix.apps.libcommon.adblock.dialog;

import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.settings.SettingsStore;

public final class MinerBlockDialogState {
  private static final SettingsStore settings =
      new SettingsStore(AppGlobals.getPreferences("dialogStateSettings"));

  public static boolean isMinerBlockDisableDialogShown() {
    return settings.getBoolean("wasMinerBlockDisableDialogShown", false);
  }

  public static void markMinerBlockDisableDialogShown() {
    settings.putBoolean("wasMinerBlockDisableDialogShown", true);
  }
}
