// Stand-in for android.support.v7.preference.ListPreference (preference-v7 27.0.2): a string preference chosen
// from android:entries / android:entryValues in a plain single-choice AlertDialog. As in the library, a summary
// holding "%s" shows the chosen entry.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = obtainAttributes(context, attrs);
        entries = a.getTextArray(index(android.R.attr.entries));
        entryValues = a.getTextArray(index(android.R.attr.entryValues));
        a.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedString(value) : (String) defaultValue);
    }

    public void setValue(String value) {
        this.value = value;
        persistString(value);
        notifyChanged();
    }

    private int findIndexOfValue(String v) {
        if (v != null && entryValues != null) {
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].toString().equals(v)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        if (summary == null) {
            return null;
        }
        int i = findIndexOfValue(value);
        return String.format(summary.toString(), i >= 0 && entries != null ? entries[i] : "");
    }

    /**
     * Unlike the library, whose dialog fragment asks the preference's change listener before
     * calling setValue, this stub stores the picked value at once in a plain AlertDialog and asks
     * no listener.
     */
    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, findIndexOfValue(value), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setValue(entryValues[which].toString());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
