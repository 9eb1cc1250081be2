/*
 * Wraps the current page URL in a Bundle for intents and fragment arguments and reads it back.
 * getPageUrl turns a null bundle, a missing entry or a stored null into an empty string, so
 * callers never see null.
 */
package valnonix.apps.libcommon.adblock.activity;

import android.os.Bundle;

public final class CurrentPageArgs {
    public static Bundle create(String str) {
        Bundle bundle = new Bundle();
        bundle.putString("CURRENT_PAGE_URL_PARAM", str);
        return bundle;
    }

    public static String getPageUrl(Bundle bundle) {
        String str = null;
        if (bundle != null) {
            str = bundle.getString("CURRENT_PAGE_URL_PARAM");
        }
        return str == null ? "" : str;
    }
}
