// Stand-in for android.support.v7.preference.EditTextPreference (preference-v7 27.0.2): a string preference
// edited in a plain AlertDialog with one EditText.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextPreference extends Preference {

    private String text;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setText(restorePersistedValue ? getPersistedString(text) : (String) defaultValue);
    }

    public void setText(String text) {
        this.text = text;
        persistString(text);
        notifyChanged();
    }

    /**
     * Unlike the library, which opens this editor as a dialog fragment through the hosting
     * PreferenceFragmentCompat, this stub shows a plain AlertDialog straight from the click.
     */
    @Override
    protected void onClick() {
        final EditText input = new EditText(getContext());
        input.setText(text);
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setText(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
