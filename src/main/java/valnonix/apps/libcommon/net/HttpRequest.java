/*
 * Builds and sends an HTTP request over HttpURLConnection, either on the calling thread or on a
 * shared thread pool. Callers set the URL and the public fields, then call execute or
 * executeAsync; both wrap the result in an HttpResponse. Each connection is configured from the
 * fields and connected. A response that is still a 301, 302, 303 or 307 is then followed by
 * opening its Location URL, for up to five extra hops. Cookies for each URL come from the WebView
 * CookieManager.
 */
package valnonix.apps.libcommon.net;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valnonix.apps.libcommon.log.Logger;

public class HttpRequest {
    private static final String TAG = "b";
    /**
     * Static and shared by every instance; a cached pool starts threads as needed and reuses idle
     * ones.
     */
    private static ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    public URL url;
    public String method = "GET";
    public String acceptEncoding = "gzip;q=1.0, identity;q=0.5";
    protected String userAgent = "";
    private boolean followRedirects = true;
    public boolean useCaches = true;
    /**
     * -1 means unset; a Range header is sent only when rangeStart is set, and an unset rangeEnd
     * leaves the range open.
     */
    public long rangeStart = -1L;
    public long rangeEnd = -1L;


    public final HttpRequest setUrl(String url) throws MalformedURLException {
        this.url = new URL(url);
        return this;
    }

    public final HttpResponse execute() throws IOException {
        checkUrlSet();
        // Starts the redirect count at zero; the connection is already connected when it is
        // wrapped.
        return new HttpResponse(openConnection(this.url, 0));
    }

    public final HttpResponse executeAsync() throws IOException {
        checkUrlSet();
        // checkUrlSet runs on the caller's thread first, so a missing URL throws at once; network
        // errors from the background execute surface later from HttpResponse.awaitConnection.
        return new HttpResponse(EXECUTOR.submit(new Callable<HttpResponse>() {
            @Override
            public final HttpResponse call() throws Exception {
                return execute();
            }
        }));
    }

    /**
     * Connects before returning so handleRedirects can read the response code; every hop
     * configures its new connection from the same fields.
     */
    private HttpURLConnection openConnection(URL url, int redirectCount) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        configure(httpURLConnection);
        httpURLConnection.connect();
        return handleRedirects(httpURLConnection, redirectCount);
    }

    private void configure(HttpURLConnection httpURLConnection) throws IOException {
        httpURLConnection.setRequestMethod(this.method);
        httpURLConnection.setUseCaches(this.useCaches);
        httpURLConnection.setInstanceFollowRedirects(this.followRedirects);
        // Connect and read timeouts are fixed at 10 seconds each.
        httpURLConnection.setConnectTimeout(10000);
        httpURLConnection.setReadTimeout(10000);
        // An empty userAgent sends no User-Agent header, leaving the connection's default.
        if (!this.userAgent.isEmpty()) {
            httpURLConnection.setRequestProperty("User-Agent", this.userAgent);
        }
        httpURLConnection.setRequestProperty("Accept-Encoding", this.acceptEncoding);
        if (this.rangeStart != -1) {
            httpURLConnection.setRequestProperty("Range", buildRangeHeader());
        }
        // Cookies are looked up for this connection's own URL, so each redirect hop sends the
        // cookies stored for its target.
        String cookies = getCookies(httpURLConnection);
        if (cookies != null) {
            httpURLConnection.setRequestProperty("Cookie", cookies);
        }
    }

    /**
     * With rangeStart 0 and rangeEnd 499 the header is bytes=0-499; with rangeStart 100 and no end
     * it is bytes=100-.
     */
    private String buildRangeHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("bytes=");
        sb.append(this.rangeStart != -1 ? Long.valueOf(this.rangeStart) : "0");
        sb.append("-");
        sb.append(this.rangeEnd != -1 ? Long.valueOf(this.rangeEnd) : "");
        return sb.toString();
    }

    private static String getCookies(HttpURLConnection httpURLConnection) {
        return CookieManager.getInstance().getCookie(httpURLConnection.getURL().toString());
    }

    private HttpURLConnection handleRedirects(HttpURLConnection httpURLConnection, int redirectCount) throws IOException {
        // Returns the connection as it is when redirects are off, when five hops have already been
        // made, or when the code is not a redirect; isRedirect may throw IOException while reading
        // the code.
        if (!httpURLConnection.getInstanceFollowRedirects() || redirectCount >= 5 || !isRedirect(httpURLConnection)) {
            return httpURLConnection;
        }
        int nextRedirectCount = redirectCount + 1;
        // The Location value must be an absolute URL, since it is passed straight to new URL.
        String headerField = httpURLConnection.getHeaderField("Location");
        StringBuilder sb = new StringBuilder();
        sb.append("Redirect: ");
        sb.append(this.url);
        sb.append(" ===> ");
        sb.append(headerField);
        sb.append(". Count == ");
        sb.append(nextRedirectCount);
        Logger.debug(TAG);
        // The old connection is closed before the next hop opens, so only the final connection
        // reaches the caller.
        httpURLConnection.disconnect();
        return openConnection(new URL(headerField), nextRedirectCount);
    }

    private static boolean isRedirect(HttpURLConnection httpURLConnection) throws IOException {
        int responseCode = httpURLConnection.getResponseCode();
        // Only these four codes count as redirects; any other code ends the chain.
        return responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307;
    }

    private void checkUrlSet() throws IOException {
        if (this.url == null) {
            throw new IOException("Url not set");
        }
    }
}
