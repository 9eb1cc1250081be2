/*
 * Holds the result of an HttpRequest: either an open HttpURLConnection, or a Future that will
 * produce one from a background execute. A response built from a Future is not connected until
 * awaitConnection copies in the finished task's connection. Until then openStream and
 * getResponseCode throw IOException. openStream unwraps gzip bodies, the header getters read
 * Content-Type and Content-Length, and disconnect closes the connection or cancels the pending
 * task.
 */
package valnonix.apps.libcommon.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import valnonix.apps.libcommon.log.Logger;

public class HttpResponse {
    private static final String TAG = "a";
    /**
     * Null until connected; it is public, so callers can reach the raw connection.
     */
    public HttpURLConnection connection = null;
    /**
     * Set only by the Future constructor, and cleared once awaited or cancelled.
     */
    private Future<HttpResponse> pendingConnection = null;

    public HttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    public HttpResponse(Future<HttpResponse> connectionTask) {
        this.pendingConnection = connectionTask;
    }

    public final InputStream openStream() throws IOException {
        ensureConnected();
        String contentEncoding = connection.getContentEncoding();
        // Only an exact gzip value is unwrapped; any other encoding, or none, returns the raw
        // stream.
        if (null != contentEncoding && contentEncoding.equals("gzip")) {
            return new GZIPInputStream(connection.getInputStream());
        }
        return connection.getInputStream();
    }

    public final boolean isConnected() {
        return null != this.connection;
    }

    /**
     * Does nothing when the response was built from a connection or has already been awaited.
     */
    public final void awaitConnection() throws Exception {
        try {
            if (null != this.pendingConnection) {
                // Blocks until the background execute finishes.
                HttpResponse httpResponse = this.pendingConnection.get();
                httpResponse.ensureConnected();
                this.connection = httpResponse.connection;
                this.pendingConnection = null;
            }
        } catch (CancellationException e) {
            // A task cancelled by disconnect is reported as an interruption.
            throw new InterruptedException();
        } catch (ExecutionException e) {
            // Rethrows the background failure itself, such as an IOException from connecting,
            // instead of its wrapper.
            throw (Exception) e.getCause();
        }
    }

    public final void disconnect() {
        try {
            if (null != this.connection) {
                this.connection.disconnect();
                this.connection = null;
            }
            if (null != this.pendingConnection) {
                // Passing true interrupts the worker thread if the task is still running.
                this.pendingConnection.cancel(true);
                this.pendingConnection = null;
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception while disconnecting: ");
            sb.append(e.getMessage());
            Logger.warning(TAG);
        }
    }

    public final int getResponseCode() throws IOException {
        ensureConnected();
        return this.connection.getResponseCode();
    }

    public final String getMimeType() {
        // Reads the connection without ensureConnected, so it must only be called once connected;
        // for example, text/html; charset=utf-8 gives text/html.
        String contentType = this.connection.getContentType();
        if (null == contentType) {
            return null;
        }
        // drop parameters that follow ';'
        int semicolon = contentType.indexOf(';');
        return -1 != semicolon ? contentType.substring(0, semicolon) : contentType;
    }

    public final boolean hasContentLength() {
        return isConnected() && null != this.connection.getHeaderField("Content-Length");
    }

    public final long getContentLength() {
        try {
            // No connection, a missing header or a non-numeric header all yield -1; Content-Length
            // 2048 gives 2048.
            return isConnected() ? Long.parseLong(this.connection.getHeaderField("Content-Length")) : -1L;
        } catch (Exception unused) {
            return -1L;
        }
    }

    private void ensureConnected() throws IOException {
        if (!isConnected()) {
            throw new IOException("Not connected");
        }
    }
}
