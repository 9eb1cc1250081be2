/*
 * Reads the "RateUs" preferences to decide whether to ask for a rating.
 */
package valnonix.apps.libcommon.rating;

import android.content.SharedPreferences;

import valnonix.apps.libcommon.app.AppGlobals;

public final class RateUsPrefs
{
  private static final String WAS_RATING_GIVEN_KEY="WAS_RATING_GIVEN_KEY";
  private static final String POSITIVE_ACTION_KEY="POSITIVE_ACTION_KEY";
  public SharedPreferences prefs;

  public RateUsPrefs()
  {
    prefs=AppGlobals.getPreferences("RateUs");
  }

  public final boolean shouldShowRating() {
    // The prompt is shown only when no rating has been recorded and the count has reached 5 or
    // more. For example, 4 positive actions gives false, and 5 gives true.
    return !prefs.getBoolean(WAS_RATING_GIVEN_KEY,false) && getPositiveActionCount() >= 5;
  }

  public final long getPositiveActionCount(){
    return prefs.getLong(POSITIVE_ACTION_KEY,0);
  }
}
