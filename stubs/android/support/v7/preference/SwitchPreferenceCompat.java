// Stand-in for android.support.v7.preference.SwitchPreferenceCompat (preference-v7 27.0.2): a boolean
// preference shown with a switch.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SwitchPreferenceCompat extends TwoStatePreference {

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    CompoundButton newWidget(Context context) {
        return new Switch(context);
    }
}
