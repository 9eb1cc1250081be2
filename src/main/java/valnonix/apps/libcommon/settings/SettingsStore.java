/*
 * Wraps SharedPreferences with getters that log and fall back to the given default when a read
 * throws, for example when the key holds a value of another type. Its setters save with apply.
 * Integers are stored as strings, so putInt and getInt work with each other but not with plain
 * SharedPreferences int access.
 */
package valnonix.apps.libcommon.settings;

import android.content.SharedPreferences;

import java.util.Set;

import valnonix.apps.libcommon.log.Logger;

public class SettingsStore {
    private static final String logTag = "a";
    public SharedPreferences prefs;

    public SettingsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public final boolean contains(String key) {
        return prefs.contains(key);
    }

    public final String getString(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            Logger.debug(logTag);
        }
        return defaultValue;
    }

    public final void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory prefs at once and writes to disk asynchronously.
        editor.apply();
    }

    public final Set<String> getStringSet(String key, Set<String> defaultValue) {
        try {
            return prefs.getStringSet(key, defaultValue);
        } catch (Exception e) {
            Logger.debug(logTag);
        }
        return defaultValue;
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            Logger.debug(logTag);
        }
        return defaultValue;
    }

    public final void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * For example, a stored "42" gives 42, while a stored "abc" fails to parse, is logged, and the
     * default string is parsed instead. The default must itself parse as an int, or the
     * NumberFormatException escapes this method.
     */
    public final int getInt(String key, String defaultValue) {
        try {
            return Integer.valueOf(prefs.getString(key, defaultValue));
        } catch (Exception e) {
            Logger.debug(logTag);
        }
        return Integer.valueOf(defaultValue);
    }

    public final void putInt(String key, int value) {
        // Stores the decimal text, so 42 becomes "42", which getInt parses back.
        putString(key, Integer.toString(value));
    }
}
