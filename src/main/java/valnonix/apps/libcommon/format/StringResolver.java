/*
 * Looks up string resources by id through the Context given at construction, which it keeps for
 * its whole life.
 */
package valnonix.apps.libcommon.format;

import android.content.Context;

public final class StringResolver {
    private Context context;

    public StringResolver(Context context) {
        this.context = context;
    }

    public final String getString(int resId) {
        return context.getString(resId);
    }
}
