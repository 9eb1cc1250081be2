package valnonix.apps.libcommon.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's consent to personalized ads, as stored by the settings switch
 * "userConsentSettingsPersonalizeAds": TRUE personalized, FALSE not, null no choice recorded yet.
 */
public final class ConsentManager {
    private static final String KEY = "userConsentSettingsPersonalizeAds";

    private final SharedPreferences preferences;

    public ConsentManager(Context context) {
        // Default shared preferences, where the settings switch stores its value.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final Boolean getStatus() {
        // Checks contains first, because getBoolean alone returns false for a missing key and
        // could not report null.
        return preferences.contains(KEY) ? preferences.getBoolean(KEY, false) : null;
    }

    public final Boolean getConsentState() {
        // Returns exactly what getStatus returns.
        return getStatus();
    }

    /**
     * Without a recorded yes, only non-personalized ads may be requested.
     */
    public static boolean isRestricted(Boolean status) {
        return !Boolean.TRUE.equals(status);
    }

    /**
     * True once a choice has been recorded, whichever it is.
     */
    public static boolean hasConsent(Boolean state) {
        return state != null;
    }
}
