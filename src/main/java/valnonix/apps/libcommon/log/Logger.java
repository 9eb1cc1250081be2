/*
 * Sends the library's log lines to android.util.Log: each public method only picks a priority, and
 * all of them go through print, which puts a prefix before the tag. The prefix is static and
 * shared by every caller, and stays empty until setTagPrefix is called.
 */
package valnonix.apps.libcommon.log;

import android.util.Log;
import android.webkit.ConsoleMessage;

/**
 * The library's log: every call site passes its tag, which is written to the Android log
 * at the level the method names, under the prefix set by the application.
 */
public final class Logger {
    private static String tagPrefix = "";

    private Logger() {
    }

    public static void setTagPrefix(String prefix) {
        // A null prefix becomes empty, so print never writes the text "null" before a tag.
        tagPrefix = prefix == null ? "" : prefix;
    }

    private static void print(int priority, String tag) {
        // The tag serves twice: with the prefix as the log tag and without it as the message.
        // String.valueOf turns a null tag into the text "null".
        Log.println(priority, tagPrefix + tag, String.valueOf(tag));
    }

    public static void trace(String tag) { print(Log.VERBOSE, tag); }
    public static void verbose(String tag) { print(Log.VERBOSE, tag); }
    public static void d(String tag) { print(Log.DEBUG, tag); }
    public static void debug(String tag) { print(Log.DEBUG, tag); }
    public static void logCall(String tag) { print(Log.DEBUG, tag); }
    public static void logEnabled(String tag) { print(Log.DEBUG, tag); }
    public static void i(String tag) { print(Log.INFO, tag); }
    public static void info(String tag) { print(Log.INFO, tag); }
    public static void log(String tag) { print(Log.INFO, tag); }
    public static void notice(String tag) { print(Log.INFO, tag); }
    public static void warn(String tag) { print(Log.WARN, tag); }
    public static void warning(String tag) { print(Log.WARN, tag); }
    public static void error(String tag) { print(Log.ERROR, tag); }
    public static void exception(String tag) { print(Log.ERROR, tag); }
    public static void logException(String tag) { print(Log.ERROR, tag); }
    public static void severe(String tag) { print(Log.ERROR, tag); }
    public static void critical(String tag) { print(Log.ASSERT, tag); }

    /**
     * The console text is joined to the tag, so the combined text, e.g. "Web: x", becomes both the
     * log tag and the message, at INFO.
     */
    public static void log(String tag, ConsoleMessage message) {
        print(Log.INFO, tag + ": " + message.message());
    }
}
