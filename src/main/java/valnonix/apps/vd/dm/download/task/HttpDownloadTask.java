/*
 * Streams the body of an already open HTTP response into a file on its own thread, which the
 * constructor starts. download opens the file, requires a 200 status, copies the stream through
 * the inherited copyStream, and hands any exception to fail. The file is closed and the response
 * cancelled on both success and failure. errorCode then turns the stored error into a numeric
 * code.
 */
package valnonix.apps.vd.dm.download.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.net.HttpResponse;
import valnonix.apps.vd.dm.error.DownloadException;

/**
 * Download thread that writes an already-opened whole (200) HTTP response into a local file, from
 * its start; totalLength is the file's expected size.
 */
public class HttpDownloadTask extends DownloadThread {
    private static final String TAG = "i";
    /**
     * One ChunkListener instance is shared by every task of this class.
     */
    private static final ChunkListener helper = new ChunkListener();

    public HttpDownloadTask(
            HttpResponse response,
            String filePath, long totalLength, int bufferSize,
            ChunkControl control) throws MalformedURLException {
        // The URL string is read from the response's connection, so the response passed in must
        // already have one.
        super(
                response.connection.getURL().toExternalForm(),
                filePath, totalLength, bufferSize, control,
                helper);

        setResponse(response);
        // setResponse has to run before start, so that download finds the response when the thread
        // begins.
        start();
    }

    @Override
    public final void download() {
        RandomAccessFile file = null;
        try {
            // Mode rw creates the file if it is absent and does not truncate it; the file pointer
            // starts at zero.
            file = new RandomAccessFile(filePath, "rw");
            final InputStream stream = openConnectionStream();
            copyStream(stream, file, noopListener);
        } catch (Exception ex) {
            ex.getMessage();
            Logger.i(TAG);
            // Every exception, checked or unchecked, goes to fail instead of escaping the thread.
            fail(ex);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (final IOException e) {
                }
            }
            // This sits in finally, so the response is released even after a failed open or copy.
            cancelResponse();
        }
    }

    @Override
    public final int errorCode() {
        // A DownloadException carries its own code, e.g. 1002 for a wrong status or 2000 for a
        // failed connect; any other IOException maps to 1001, and anything else to 1004.
        if (error instanceof DownloadException) {
            return ((DownloadException) error).code;
        } else if (error instanceof IOException) {
            return 1001;
        } else {
            return 1004;
        }
    }

    private InputStream openConnectionStream() throws DownloadException {
        try {
            final HttpResponse response = getResponse();
            // Only 200 is accepted. Any other status, 206 included, fails with code 1002.
            if (response.getResponseCode() != 200) {
                throw new DownloadException(
                        "Invalid code received for URL: " + url
                                + ", code: " + response.getResponseCode(),
                        1002);
            }
            return response.openStream();
        } catch (final IOException e) {
            throw new DownloadException("Unable to connect to: " + url, 2000);
        }
    }

    @Override
    public final boolean isDone() {
        // This class always reports false here.
        return false;
    }
}
