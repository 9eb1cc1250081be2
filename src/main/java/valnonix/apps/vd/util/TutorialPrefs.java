/*
 * Keeps a tutorial-shown flag in the private AppTutorial preferences file. markTutorialShown sets
 * the flag with apply, which writes asynchronously, and getPrefs exposes the file so callers can
 * read the flag.
 */
package valnonix.apps.vd.util;

import android.content.Context;
import android.content.SharedPreferences;

import valnonix.apps.vd.application.MyApplication;

public final class TutorialPrefs {

	private static final String PREFS_NAME = "AppTutorial";

	private static final String WAS_TUTORIAL_SHOWN_KEY = "WAS_TUTORIAL_SHOWN_KEY";

	public static void markTutorialShown() {
		getPrefs().edit().putBoolean(WAS_TUTORIAL_SHOWN_KEY, true).apply();
	}

	public static SharedPreferences getPrefs() {
		return MyApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

}
