/*
 * Fetches a one-line reply from a URL for a link to a newer app and keeps the link in the
 * "NewAppNotification" shared preferences. NewAppNotifier sets up those prefs, a throttle timer, a
 * network checker and the check URL, and reports whether a link is stored. FetchNewAppUrlTask gets
 * a prefs object and a URL and downloads the reply on a background thread. It validates the
 * reply's first line and, only on success, stores the link under NEW_APP_URL_KEY on the main
 * thread, where hasNewAppUrl and getNewAppUrl then see it.
 */
package valnonix.apps.libcommon.newapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import valnonix.apps.libcommon.expiry.ExpiryTimer;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.net.HttpRequest;
import valnonix.apps.libcommon.net.HttpResponse;
import valnonix.apps.libcommon.net.NetworkChecker;

public class NewAppNotifier {
    private static final String logTag = "a";

    public ExpiryTimer throttle;
    public NetworkChecker networkChecker;
    public SharedPreferences prefs;
    public String checkUrl;

    public NewAppNotifier(Context context, String url) {
        checkUrl = url;
        prefs = context.getSharedPreferences("NewAppNotification", Context.MODE_PRIVATE);
        // 3 * 24 * 60 * 60 is 259200, the number of seconds in three days.
        throttle = new ExpiryTimer(context, "NewAppNotification", "NEW_APP_LAST_CHECK_TIME_KEY",
                3 * 24 * 60 * 60);
        networkChecker = new NetworkChecker(context);
    }

    public final boolean hasNewAppUrl() {
        return prefs.contains("NEW_APP_URL_KEY");
    }

    /**
     * Returns an empty string when nothing is stored; use hasNewAppUrl to tell that case apart.
     */
    public final String getNewAppUrl() {
        return prefs.getString("NEW_APP_URL_KEY", "");
    }

    public static final class FetchNewAppUrlTask extends AsyncTask {
        private SharedPreferences prefs;
        private String url;

        public FetchNewAppUrlTask(SharedPreferences prefs, String url) {
            this.prefs = prefs;
            this.url = url;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUrl();
        }

        @Override
        protected void onPostExecute(final Object newAppUrl) {
            // A null result, from any failure or rejected reply, leaves a previously stored link
            // in place.
            if (null != newAppUrl) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("NEW_APP_URL_KEY", (String) newAppUrl);
                editor.apply();
            }
        }

        private String fetchUrl() {
            InputStream input = null;
            try {
                HttpRequest request = new HttpRequest().setUrl(url);
                request.useCaches = false;
                HttpResponse response = request.execute();
                // Any code other than 200 leaves input null, so the method returns null.
                if (response.getResponseCode() == 200) {
                    input = response.openStream();
                }
                if (input == null) {
                    return null;
                }
                String line = readFirstLine(input);
                // line is null if failed reading or input was unavailable
                if (line == null) {
                    // line format is "deadbeef <url>"
                    return null;
                }
                StringTokenizer tokenizer = new StringTokenizer(line, " ");
                // A line with fewer than two space-separated tokens makes nextToken throw, and the
                // catch below returns null; tokens after the second are ignored.
                String version = tokenizer.nextToken();
                String reply = tokenizer.nextToken();
                boolean validLink = version.equals("deadbeef") && (
                        UrlUtils.isHttpOrHttps(reply) || reply.startsWith("market://"));
                if (!validLink) {
                    reply = null;
                }
                if (reply == null) {
                    Logger.warn(logTag);
                }
                return reply;
            } catch (Exception e) {
                Logger.error(logTag);
            }
            return null;
        }

        /**
         * Closes the stream even when reading throws, and swallows close errors so they do not
         * replace the read result or its exception.
         */
        private static String readFirstLine(InputStream input) throws IOException {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                return reader.readLine();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
