package valnonix.apps.libcommon.http;

import valnonix.apps.libcommon.net.HttpRequestFactory;
import valnonix.apps.libcommon.playlist.PlaylistLoader;

/**
 * Loads playlists with the requests its factory makes.
 */
public class RequestClient {

    /**
     * Every playlist task is built from this factory, fixed at construction.
     */
    public final HttpRequestFactory client;

    public RequestClient(HttpRequestFactory client) {
        this.client = client;
    }

    /**
     * Loads the playlist at url and reports it to the callback; context is handed back with a
     * master playlist.
     */
    public final void loadPlaylist(String url, PlaylistLoader.Callback callback, Object context) {
        PlaylistLoader.start(PlaylistLoader.createTask(client, url), callback, context);
    }
}
