/*
 * Reads a string extra from an intent. It returns an empty string when the intent has no extras,
 * the key is missing or the value is null, so callers never get null.
 */
package valnonix.apps.libcommon.adblock.util;

import android.content.Intent;
import android.os.Bundle;

public final class IntentExtras {
    public static String getExtraString(Intent intent, String key) {
        String value = "";
        Bundle extras = intent.getExtras();
        if(extras != null) {
            value = extras.getString(key, "");
        }

        return value;
    }
}
