/*
 * Tests run HttpRequest and HttpResponse against a LocalServer that records each path's request
 * headers and hit count and can gzip bodies and redirect. They cover a redirect chain with gzip
 * and WebView cookies, inclusive and open-ended Range requests with their Content-Length, an async
 * HEAD that fills in only after awaitConnection, and the errors for no URL, a 404 and a refused
 * connection.
 */
package valnonix.apps.libcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import valnonix.apps.libcommon.io.StreamUtils;
import valnonix.apps.libcommon.net.HttpRequest;
import valnonix.apps.libcommon.net.HttpResponse;
import valnonix.apps.testutil.LocalServer;

/** HttpRequest/HttpResponse as downloads, filter lists and the new-version check use them, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own server.
	 */
	private final LocalServer server;

	public HttpRequestTest() throws IOException {
		server = new LocalServer();
	}

	@After
	public void stop() {
		// The errors test already closes the server, so close runs twice there.
		server.close();
	}

	private static String text(HttpResponse response) throws IOException {
		try (InputStream in = response.openStream()) {
			// Reads at most 1 MiB of the body and closes the stream.
			return new String(StreamUtils.readBytes(in, 1 << 20), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void followsRedirectsUnzipsAndSendsBrowserCookies() throws Exception {
		server.put("/list.txt", "text/plain; charset=utf-8", "! filter list\n||ads.example^\n");
		server.gzip.add("/list.txt");
		// /r1 redirects to /r2, which redirects to /list.txt, so the request must follow two hops
		// to reach the body.
		server.redirects.put("/r1", server.url("/r2"));
		server.redirects.put("/r2", server.url("/list.txt"));
		CookieManager.getInstance().setCookie(server.url("/"), "sid=42");

		HttpResponse response = new HttpRequest().setUrl(server.url("/r1")).execute();
		assertEquals(200, response.getResponseCode());
		// The charset parameter is dropped from the MIME type: "text/plain; charset=utf-8" gives
		// "text/plain".
		assertEquals("text/plain", response.getMimeType());
		// The body was served gzipped but comes back as plain text.
		assertEquals("! filter list\n||ads.example^\n", text(response));
		assertEquals(1, server.hits("/r2"));
		// The final, redirected request advertised gzip, carried the cookie set for the server
		// root, and sent no Range header, since none was asked for.
		assertTrue(server.requests.get("/list.txt").getFirst("Accept-Encoding").contains("gzip"));
		assertTrue(server.requests.get("/list.txt").getFirst("Cookie").contains("sid=42"));
		assertFalse(server.requests.get("/list.txt").containsKey("Range"));
		// A second disconnect is accepted, and the response then reports itself not connected.
		response.disconnect();
		response.disconnect();
		assertFalse(response.isConnected());
	}

	@Test
	public void rangesAndLengths() throws Exception {
		byte[] body = new byte[100];
		for (int i = 0; i < body.length; i++) body[i] = (byte) i;
		server.put("/part.bin", "application/octet-stream", body);

		HttpRequest request = new HttpRequest().setUrl(server.url("/part.bin"));
		request.rangeStart = 10;
		request.rangeEnd = 19;
		HttpResponse part = request.execute();
		// The range is inclusive: 10 to 19 is 10 bytes, returned as 206 Partial Content, equal to
		// copyOfRange(body, 10, 20).
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes=10-19", server.requests.get("/part.bin").getFirst("Range"));
		assertEquals(10, part.getContentLength());
		assertArrayEquals(Arrays.copyOfRange(body, 10, 20), StreamUtils.readBytes(part.openStream(), 1000));

		request.rangeStart = 90;
		// rangeEnd of -1 leaves the range open ("bytes=90-"), so the last 10 of the 100 bytes come
		// back.
		request.rangeEnd = -1;
		HttpResponse tail = request.execute();
		assertEquals("bytes=90-", server.requests.get("/part.bin").getFirst("Range"));
		assertArrayEquals(Arrays.copyOfRange(body, 90, 100), StreamUtils.readBytes(tail.openStream(), 1000));

		// rangeStart of -1 sends no Range header, and the HEAD is started without waiting for the
		// connection.
		request.rangeStart = -1;
		request.method = "HEAD";
		HttpResponse head = request.executeAsync();
		assertFalse(head.isConnected());
		// Before awaitConnection the length is -1 for unknown; after it the headers give 100,
		// though HEAD sends no body.
		assertEquals(-1, head.getContentLength());
		head.awaitConnection();
		assertTrue(head.hasContentLength());
		assertEquals(100, head.getContentLength());
		assertEquals("application/octet-stream", head.getMimeType());
	}

	@Test
	public void errors() throws Exception {
		try {
			new HttpRequest().execute();
			fail("no url");
		} catch (IOException expected) {
		}
		HttpResponse missing = new HttpRequest().setUrl(server.url("/missing")).execute();
		assertEquals(404, missing.getResponseCode());
		try {
			// A 404 response has a status code but no body stream.
			missing.openStream();
			fail("404 has no body stream");
		} catch (FileNotFoundException expected) {
		}
		String closed = server.url("/x");
		// With the server closed, the connect fails and the ConnectException comes out of
		// awaitConnection, not executeAsync.
		server.close();
		HttpResponse refused = new HttpRequest().setUrl(closed).executeAsync();
		try {
			refused.awaitConnection();
			fail("connection refused");
		} catch (ConnectException expected) {
		}
		try {
			// A response that never connected has no status code, so getResponseCode throws too.
			refused.getResponseCode();
			fail("not connected");
		} catch (IOException expected) {
		}
	}
}
