// Stand-in for android.support.v7.preference.CheckBoxPreference (preference-v7 27.0.2): a boolean preference
// shown with a check box.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckBoxPreference extends TwoStatePreference {

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    CompoundButton newWidget(Context context) {
        return new CheckBox(context);
    }
}
