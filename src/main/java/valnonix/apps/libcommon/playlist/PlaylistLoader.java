package valnonix.apps.libcommon.playlist;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.net.HttpRequest;
import valnonix.apps.libcommon.net.HttpRequestFactory;
import valnonix.apps.libcommon.net.HttpResponse;
import valnonix.apps.libcommon.playlist.model.MasterPlaylist;
import valnonix.apps.libcommon.playlist.model.MediaPlaylist;

/**
 * Downloads an m3u8 playlist and tells the callback whether it is a master or a media playlist.
 */
public final class PlaylistLoader {

    public enum LoadError {
        /**
         * No connection, or the server did not deliver the playlist.
         */
        CANT_CONNECT,
        /**
         * The server answered 404, or the URL is malformed.
         */
        FILE_NOT_FOUND,
        /**
         * The body is not an m3u8 playlist.
         */
        BAD_M3U8_FORMAT
    }

    /**
     * Gets exactly one of these calls per start, on the thread described there.
     */
    public interface Callback {
        /**
         * @param context the object given to {@link PlaylistLoader#start}
         */
        void onMasterPlaylist(String url, MasterPlaylist playlist, Object context);

        void onMediaPlaylist(String url, MediaPlaylist playlist);

        void onError(String url, LoadError error);
    }

    /**
     * One playlist to load, with the factory its request comes from.
     */
    public static final class Task {
        private final HttpRequestFactory client;
        private final String url;

        /**
         * Package-private; other code builds tasks through createTask.
         */
        Task(HttpRequestFactory client, String url) {
            this.client = client;
            this.url = url;
        }

        /**
         * @return the MasterPlaylist, MediaPlaylist or LoadError to report
         */
        Object load() {
            // Declared outside the try so the finally block can disconnect after every return or
            // exception.
            HttpResponse response = null;
            try {
                HttpRequest request = client.createRequest();
                request.setUrl(url);
                response = request.execute();
                int code = response.getResponseCode();
                // 404 is checked first so it becomes FILE_NOT_FOUND; every other code except 200
                // becomes CANT_CONNECT.
                if (code == 404) {
                    return LoadError.FILE_NOT_FOUND;
                }
                if (code != 200) {
                    return LoadError.CANT_CONNECT;
                }
                String text = readText(response.openStream());
                // After redirects, relative URIs are relative to where the playlist was found
                URL location = response.connection.getURL();
                // Falls back to the requested URL when the connection reports no final location.
                return PlaylistParser.parse(text, location != null ? location.toString() : url);
            } catch (MalformedURLException e) {
                return LoadError.FILE_NOT_FOUND;
            } catch (ParseException e) {
                return LoadError.BAD_M3U8_FORMAT;
            } catch (IOException e) {
                return LoadError.CANT_CONNECT;
            } finally {
                if (response != null) {
                    response.disconnect();
                }
            }
        }
    }

    /**
     * Only static methods; no instances.
     */
    private PlaylistLoader() {
    }

    public static Task createTask(HttpRequestFactory client, String url) {
        return new Task(client, url);
    }

    /**
     * Loads the playlist and reports the result. A thread without a Looper (a download worker)
     * loads in place, so the callback has run when this returns. A Looper thread (the UI) loads on
     * the network executor and gets the callback on its own Looper.
     */
    public static void start(final Task task, final Callback callback, final Object context) {
        // The Looper is checked on the calling thread, since a Handler cannot be built without
        // one.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            deliver(task.url, task.load(), callback, context);
            return;
        }
        // Built on the caller's thread, so the posted delivery runs back on that thread's Looper.
        final Handler handler = new Handler(looper);
        BackgroundExecutors.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the download and parse run on the executor; the callback never does.
                final Object result = task.load();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(task.url, result, callback, context);
                    }
                });
            }
        });
    }

    private static void deliver(String url, Object result, Callback callback, Object context) {
        // load returns only a MasterPlaylist, a MediaPlaylist or a LoadError, so anything else is
        // cast to LoadError.
        if (result instanceof MasterPlaylist) {
            // Only master playlists pass the caller's context on to the callback.
            callback.onMasterPlaylist(url, (MasterPlaylist) result, context);
        } else if (result instanceof MediaPlaylist) {
            callback.onMediaPlaylist(url, (MediaPlaylist) result);
        } else {
            callback.onError(url, (LoadError) result);
        }
    }

    private static String readText(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until end of stream; the whole playlist is held in memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // m3u8 playlists are UTF-8
            return bytes.toString("UTF-8");
        } finally {
            // Closes the stream even when a read fails.
            stream.close();
        }
    }
}
