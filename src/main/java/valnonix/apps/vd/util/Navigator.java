/*
 * Starts the tutorial or settings screen from any context, using the intent that each target
 * activity's createIntent builds.
 */
package valnonix.apps.vd.util;

import android.content.Context;

import valnonix.apps.vd.activity.SettingsActivity;
import valnonix.apps.vd.activity.TutorialActivity;

public final class Navigator {
    public static void openTutorial(Context context, boolean firstTime) {
        context.startActivity(TutorialActivity.createIntent(context, firstTime));
    }

    public static void openSettings(Context context) {
        context.startActivity(SettingsActivity.createIntent(context));
    }

}
