// Stand-in for android.support.v7.preference.Preference (preference-v7 27.0.2, not served by any registry):
// only the members this app uses, shown as a plain row by PreferenceFragmentCompat.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

public class Preference {

    /** The android: attributes read from preference XML, sorted as obtainStyledAttributes needs. */
    private static final int[] ATTRS = sorted(android.R.attr.key, android.R.attr.title, android.R.attr.summary,
            android.R.attr.defaultValue, android.R.attr.entries, android.R.attr.entryValues);

    private final Context context;
    private final String key;
    private final CharSequence title;
    private CharSequence summary;
    private final Object defaultValue;
    private OnPreferenceClickListener clickListener;
    /** Row shown for this preference, or null while not shown. */
    View view;
    private TextView summaryView;

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = obtainAttributes(context, attrs);
        key = a.getString(index(android.R.attr.key));
        title = a.getText(index(android.R.attr.title));
        summary = a.getText(index(android.R.attr.summary));
        int def = index(android.R.attr.defaultValue);
        defaultValue = a.hasValue(def) ? onGetDefaultValue(a, def) : null;
        a.recycle();
    }

    private static int[] sorted(int... ids) {
        Arrays.sort(ids);
        return ids;
    }

    static TypedArray obtainAttributes(Context context, AttributeSet attrs) {
        return context.obtainStyledAttributes(attrs, ATTRS);
    }

    static int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    /** The default value type of this preference; a plain preference stores none. */
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return null;
    }

    /** Loads the stored value, or sets (and so writes) the default when none is stored yet. */
    final void initValue(SharedPreferences prefs) {
        if (key != null && prefs.contains(key)) {
            onSetInitialValue(true, null);
        } else if (key != null && defaultValue != null) {
            onSetInitialValue(false, defaultValue);
        }
    }

    /** restorePersistedValue: read the stored value; else set defaultValue. A plain preference holds none. */
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        this.clickListener = listener;
    }

    SharedPreferences getSharedPreferences() {
        // Always the default file; the library honours PreferenceManager's configured name.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    String getPersistedString(String defaultReturnValue) {
        return getSharedPreferences().getString(key, defaultReturnValue);
    }

    void persistString(String value) {
        if (key != null) {
            getSharedPreferences().edit().putString(key, value).apply();
        }
    }

    /** Own click behaviour (toggle, dialog); runs before the click listener, as in the library. */
    protected void onClick() {
    }

    /** @return true when the click listener handled the click */
    boolean performClick() {
        // Unlike the library, there is no enabled check, and an unhandled click starts no intent.
        onClick();
        return clickListener != null && clickListener.onPreferenceClick(this);
    }

    /** Widget shown at the end of the row (check box, switch), or null. */
    View createWidget() {
        return null;
    }

    /** Called when the row for this preference is built. */
    void bindView(View row, TextView summaryView) {
        this.view = row;
        this.summaryView = summaryView;
        notifyChanged();
    }

    void notifyChanged() {
        if (summaryView != null) {
            CharSequence s = getSummary();
            summaryView.setText(s);
            summaryView.setVisibility(s == null || s.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /** Drops the shown row, if any, from its list. */
    void removeView() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
