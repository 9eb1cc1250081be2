package valnonix.apps.libcommon.http;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.playlist.PlaylistLoader;

/**
 * Logging for playlist requests.
 */
public class RequestConfig {

    /**
     * Logs a failed playlist load under the caller's tag.
     */
    public static void logError(String tag, String url, PlaylistLoader.LoadError error) {
        // error goes in via its toString, and a null error or url prints as "null".
        Logger.warn(tag + ": playlist load error: " + error + ", url: " + url);
    }
}
