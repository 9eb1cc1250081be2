// Stand-in for android.support.v7.preference.PreferenceFragmentCompat (preference-v7 27.0.2): a support Fragment
// that shows a preference screen as a plain list built in code (no layout resources). onCreatePreferences gets the
// ARG_PREFERENCE_ROOT argument; clicking a nested PreferenceScreen calls the activity's onPreferenceStartScreen.
package android.support.v7.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public abstract class PreferenceFragmentCompat extends Fragment {

    public static final String ARG_PREFERENCE_ROOT = "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    private PreferenceScreen preferenceScreen;

    public interface OnPreferenceStartScreenCallback {
        boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /**
     * Unlike the library, which throws IllegalStateException when the theme sets no
     * preferenceTheme, this stub needs no preference theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        onCreatePreferences(savedInstanceState, args != null ? args.getString(ARG_PREFERENCE_ROOT) : null);
    }

    /** Shows the XML's root screen, or the nested PreferenceScreen whose key is rootKey. */
    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        Preference root = PreferenceInflater.inflate(getContext(), preferencesResId);
        if (rootKey != null) {
            root = ((PreferenceGroup) root).findPreference(rootKey);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
            }
        }
        preferenceScreen = (PreferenceScreen) root;
    }

    /** Adds the XML's preferences to the shown screen (or shows its root screen if none yet). */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen root = (PreferenceScreen) PreferenceInflater.inflate(getContext(), preferencesResId);
        if (preferenceScreen == null) {
            preferenceScreen = root;
        } else {
            preferenceScreen.children.addAll(root.children);
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    /**
     * The library feeds a RecyclerView through an adapter that follows later changes to the tree.
     * This stub builds the rows once, so a preference added after the view exists gets no row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        if (preferenceScreen != null) {
            addRows(list, preferenceScreen);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return scroll;
    }

    private void addRows(LinearLayout list, PreferenceGroup group) {
        for (Preference pref : group.children) {
            if (pref instanceof PreferenceCategory) {
                // header and rows in one block, so removing the category removes them all
                LinearLayout block = new LinearLayout(list.getContext());
                block.setOrientation(LinearLayout.VERTICAL);
                TextView header = text(block, pref.getTitle(), 14);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                addRows(block, (PreferenceCategory) pref);
                pref.bindView(block, null);
                list.addView(block, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            } else {
                list.addView(row(list.getContext(), pref), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
        }
    }

    private View row(Context context, final Preference pref) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        text(texts, pref.getTitle(), 16);
        TextView summary = text(texts, null, 14);
        View widget = pref.createWidget();
        if (widget != null) {
            row.addView(widget);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the activity is asked to open a nested screen. The library first asks the
                // callback fragment and also handles a preference's fragment attribute, which this
                // stub has no way to set.
                if (!pref.performClick() && pref instanceof PreferenceScreen
                        && getActivity() instanceof OnPreferenceStartScreenCallback) {
                    ((OnPreferenceStartScreenCallback) getActivity())
                            .onPreferenceStartScreen(PreferenceFragmentCompat.this, (PreferenceScreen) pref);
                }
            }
        });
        pref.bindView(row, summary);
        return row;
    }

    private static TextView text(LinearLayout parent, CharSequence text, int sp) {
        TextView view = new TextView(parent.getContext());
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                parent.getResources().getDisplayMetrics()));
        view.setPadding(2 * pad, pad, 2 * pad, pad);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setText(text);
        parent.addView(view);
        return view;
    }
}
