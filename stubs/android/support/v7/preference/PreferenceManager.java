// Stand-in for android.support.v7.preference.PreferenceManager (preference-v7 27.0.2): the default
// SharedPreferences, the same file android.preference.PreferenceManager uses.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
