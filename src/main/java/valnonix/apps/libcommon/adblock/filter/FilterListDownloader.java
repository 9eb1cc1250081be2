/*
 * Downloads the text at one URL on a background AsyncTask and hands it to a DownloadCallback.
 * doInBackground calls fetchText, which turns every failure into null, and calls the callback only
 * for non-null text, so a failed download produces no callback at all. The callback runs on the
 * task's worker thread, not the UI thread.
 */
package valnonix.apps.libcommon.adblock.filter;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

import valnonix.apps.libcommon.io.StreamUtils;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.net.HttpRequest;
import valnonix.apps.libcommon.net.HttpResponse;

public class FilterListDownloader extends AsyncTask {
    private static final String logTag = "b";
    private String url;
    private DownloadCallback callback;

    public FilterListDownloader(String url, DownloadCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    private static String fetchText(final String url) {
        InputStream input = null;
        try {
            HttpRequest request = new HttpRequest().setUrl(url);
            HttpResponse response = request.execute();

            // Any response code other than 200, 404 included, throws into the catch below, which
            // logs and falls through to return null.
            if (response.getResponseCode() == 404)
                throw new IOException();
            else if (response.getResponseCode() != 200)
                throw new IOException();
            input = response.openStream();

            // The bytes become a String in the platform default charset; 3 * 1024 * 1024 =
            // 3,145,728 is passed as the second argument to StreamUtils.readBytes.
            return new String(StreamUtils.readBytes(input, 3 * 1024 * 1024));
        } catch (Exception e) {
            "Exception while loading filter list: ".concat(String.valueOf(url));
            Logger.error(logTag);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        String filterList = fetchText(this.url);
        if (filterList != null) {
            callback.onFilterListLoaded(filterList);
        }
        return null;
    }

    public interface DownloadCallback {
        void onFilterListLoaded(String text);
    }
}
