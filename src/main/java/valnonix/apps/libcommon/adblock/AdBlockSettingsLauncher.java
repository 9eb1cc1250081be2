/*
 * Opens the ad block settings screen, passing along the name of a filter list that was just
 * updated.
 */
package valnonix.apps.libcommon.adblock;

import android.content.Context;

import valnonix.apps.libcommon.adblock.activity.AdBlockSettingsActivity;

public final class AdBlockSettingsLauncher
{
  public static void openSettings(Context context,String updatedFilterListName)
  {
    context.startActivity(AdBlockSettingsActivity.createIntent(context,updatedFilterListName));
  }
}
