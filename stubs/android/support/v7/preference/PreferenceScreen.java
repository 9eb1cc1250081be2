// Stand-in for android.support.v7.preference.PreferenceScreen (preference-v7 27.0.2): the root of a preference
// XML, or a nested screen shown as one row that opens it (through OnPreferenceStartScreenCallback).
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public final class PreferenceScreen extends PreferenceGroup {

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
