// Stand-in for android.support.v7.preference.PreferenceInflater (preference-v7 27.0.2): builds a preference tree
// from an XML resource. A tag without a dot names a class of this package (PreferenceScreen, PreferenceCategory,
// Preference, CheckBoxPreference, ListPreference, EditTextPreference), a dotted tag a
// full class name; each class needs a public (Context, AttributeSet) constructor.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

final class PreferenceInflater {

    private PreferenceInflater() {
    }

    /** Inflates the resource, then loads each stored value, writing the defaults not stored yet. */
    static Preference inflate(Context context, int resId) {
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            List<Preference> stack = new ArrayList<>();
            Preference root = null;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    // Every tag is taken as a class name here, so an intent or extra tag fails,
                    // while the library reads it into the preference.
                    Preference pref = create(context, parser.getName(), attrs);
                    if (stack.isEmpty()) {
                        root = pref;
                    } else if (stack.get(stack.size() - 1) instanceof PreferenceGroup) {
                        ((PreferenceGroup) stack.get(stack.size() - 1)).addPreference(pref);
                    } else {
                        throw new InflateException(parser.getPositionDescription() + ": parent is not a group");
                    }
                    stack.add(pref);
                } else if (type == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                }
            }
            initValues(root, PreferenceManager.getDefaultSharedPreferences(context));
            return root;
        } catch (InflateException e) {
            throw e;
        } catch (Exception e) {
            throw new InflateException(parser.getPositionDescription() + ": " + e, e);
        } finally {
            parser.close();
        }
    }

    private static Preference create(Context context, String tag, AttributeSet attrs) throws Exception {
        String name = tag.indexOf('.') < 0 ? "android.support.v7.preference." + tag : tag;
        return (Preference) Class.forName(name).getConstructor(Context.class, AttributeSet.class)
                .newInstance(context, attrs);
    }

    private static void initValues(Preference pref, SharedPreferences prefs) {
        pref.initValue(prefs);
        if (pref instanceof PreferenceGroup) {
            for (Preference child : ((PreferenceGroup) pref).children) {
                initValues(child, prefs);
            }
        }
    }
}
