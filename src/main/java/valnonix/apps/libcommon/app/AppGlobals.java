/*
 * Static holder for the Application and a SharedPreferences instance; the helpers read named
 * preferences in private mode and boolean resources through application, which must be assigned
 * before they are called.
 */
package valnonix.apps.libcommon.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public final class AppGlobals {
    public static Application application;
    public static SharedPreferences sharedPreferences;

    public static SharedPreferences getPreferences(String preferenceName) {
        return application.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanResource(int resId) {
        return application.getResources().getBoolean(resId);
    }
}
