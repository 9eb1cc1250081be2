// Stand-in for android.support.v7.preference.TwoStatePreference (preference-v7 27.0.2): a boolean preference
// stored in the default SharedPreferences and toggled by a click on its row.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public abstract class TwoStatePreference extends Preference {

    private boolean checked;
    private CompoundButton widget;

    public TwoStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The check box or switch shown for this preference. */
    abstract CompoundButton newWidget(Context context);

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            checked = getSharedPreferences().getBoolean(getKey(), false);
        } else {
            setChecked((Boolean) defaultValue);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (getKey() != null) {
            getSharedPreferences().edit().putBoolean(getKey(), checked).apply();
        }
        notifyChanged();
    }

    @Override
    protected void onClick() {
        // No change listener is asked first, unlike the library, which keeps the state when the
        // listener returns false.
        setChecked(!checked);
    }

    @Override
    View createWidget() {
        widget = newWidget(getContext());
        // the row takes the click, the widget only shows the state
        widget.setClickable(false);
        widget.setFocusable(false);
        return widget;
    }

    @Override
    void notifyChanged() {
        super.notifyChanged();
        if (widget != null) {
            widget.setChecked(checked);
        }
    }
}
