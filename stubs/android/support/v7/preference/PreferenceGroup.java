// Stand-in for android.support.v7.preference.PreferenceGroup (preference-v7 27.0.2): a preference holding
// child preferences, searched by key.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceGroup extends Preference {

    final List<Preference> children = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean addPreference(Preference preference) {
        return children.add(preference);
    }

    /** Removes the preference from this group or a group below it, and its row if shown. */
    public boolean removePreference(Preference preference) {
        if (children.remove(preference)) {
            preference.removeView();
            return true;
        }
        // Unlike the library, whose removePreference looks at direct children only, this stub also
        // searches nested groups.
        for (Preference child : children) {
            if (child instanceof PreferenceGroup && ((PreferenceGroup) child).removePreference(preference)) {
                return true;
            }
        }
        return false;
    }

    /** Depth-first search of this group and the preferences below it. */
    public Preference findPreference(CharSequence key) {
        if (key.toString().equals(getKey())) {
            return this;
        }
        for (Preference child : children) {
            if (child instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) child).findPreference(key);
                if (found != null) {
                    return found;
                }
            } else if (key.toString().equals(child.getKey())) {
                return child;
            }
        }
        return null;
    }
}
