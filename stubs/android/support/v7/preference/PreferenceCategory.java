// Stand-in for android.support.v7.preference.PreferenceCategory (preference-v7 27.0.2): a titled section of
// preferences, shown inline under a header.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceCategory extends PreferenceGroup {

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
