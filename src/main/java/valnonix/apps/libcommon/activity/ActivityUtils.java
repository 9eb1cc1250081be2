/*
 * Reports whether an activity is usable: it must be non-null, not finishing, and, from API 17 on,
 * not destroyed.
 */
package valnonix.apps.libcommon.activity;

import android.app.Activity;
import android.os.Build;

public final class ActivityUtils
{
  public static boolean isActivityAlive(Activity activity)
  {
    // isDestroyed exists only from JELLY_BEAN_MR1, so on older versions that check is skipped.
    return activity != null && !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
  }
}
