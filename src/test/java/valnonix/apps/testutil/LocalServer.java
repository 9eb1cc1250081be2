/*
 * Serves in-memory bodies over HTTP on a loopback port picked by the system, for tests that fetch
 * from it. Bodies given to put are looked up by request path in handle. It counts the hit and
 * records the request headers, then answers with a redirect, a 404 or the body, which may be
 * gzipped and cut to a requested byte range. A test may change the public fields such as ranges,
 * holdAfter, redirects and gzip while the server runs. Each is volatile or concurrent, so handler
 * threads see the change. close stops the server and its threads.
 */
package valnonix.apps.testutil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An HTTP server on 127.0.0.1 for tests: serves the bodies put under a path, answers Range requests with 206 when asked to. */
public class LocalServer implements AutoCloseable {
	/**
	 * Matches only a single range of the form "bytes=N-" or "bytes=N-M". A suffix range such as
	 * "bytes=-500", or a list of ranges, does not match and gets the whole body with 200.
	 */
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final HttpServer server;
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private final Map<String, String> types = new ConcurrentHashMap<>();
	/**
	 * Keyed by path, with an entry created on the first request for that path. The hits method
	 * returns 0 for a path never asked for.
	 */
	public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	/**
	 * When false, Range headers are still recorded in rangesAsked but ignored, and no
	 * Accept-Ranges header is sent.
	 */
	public volatile boolean ranges = true;
	/** The Range headers received, in order. */
	public final List<String> rangesAsked = Collections.synchronizedList(new ArrayList<>());
	/** When 0 or more, every response holds after this many body bytes until it is set back to -1. */
	public volatile int holdAfter = -1;
	// One thread per exchange, so a response that is held or not read does not block the others
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/** path -> Location: answered with 302. */
	public final Map<String, String> redirects = new ConcurrentHashMap<>();
	/** paths whose bodies are sent gzip-compressed with Content-Encoding: gzip. */
	public final java.util.Set<String> gzip = ConcurrentHashMap.newKeySet();
	/** path -> the headers of the last request for it. */
	public final Map<String, com.sun.net.httpserver.Headers> requests = new ConcurrentHashMap<>();

	public LocalServer() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back. A backlog of 0 takes
		// the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/**
	 * A later put for the same path replaces both the body and its content type.
	 */
	public LocalServer put(String path, String type, byte[] body) {
		bodies.put(path, body);
		types.put(path, type);
		return this;
	}

	public LocalServer put(String path, String type, String body) {
		return put(path, type, body.getBytes(StandardCharsets.UTF_8));
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public int hits(String path) {
		AtomicInteger n = hits.get(path);
		return n == null ? 0 : n.get();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		requests.put(path, ex.getRequestHeaders());
		// A redirect wins over a body put under the same path.
		if (redirects.containsKey(path)) {
			ex.getResponseHeaders().set("Location", redirects.get(path));
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		}
		byte[] body = bodies.get(path);
		// Compression comes before range handling, so ranges and lengths count compressed bytes.
		if (body != null && gzip.contains(path)) {
			java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
			try (java.util.zip.GZIPOutputStream z = new java.util.zip.GZIPOutputStream(zipped)) {
				z.write(body);
			}
			body = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", types.get(path));
		// The defaults cover the whole body. For an empty body, to is -1, so length below is 0.
		int from = 0, to = body.length - 1, code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) rangesAsked.add(range);
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (ranges && m != null && m.matches()) {
			from = Integer.parseInt(m.group(1));
			// The end is clamped to the last byte. With a 1000-byte body, "bytes=100-" and
			// "bytes=100-5000" both give 100-999, length 900 and Content-Range "bytes
			// 100-999/1000".
			if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		}
		if (ranges) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		int length = to - from + 1;
		boolean head = "HEAD".equals(ex.getRequestMethod());
		// A HEAD reply carries no body, so its length is declared in this header instead.
		if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
		// For sendResponseHeaders, 0 would mean chunked with unknown length, so an empty body is
		// sent as -1, meaning no body.
		ex.sendResponseHeaders(code, head ? -1 : (length == 0 ? -1 : length));
		if (!head) {
			try (OutputStream out = ex.getResponseBody()) {
				// Writes chunks of at most 16384 bytes, and the hold is checked only before each
				// chunk. With holdAfter 100, the first 16384 bytes go out whole, and the response
				// then waits.
				for (int done = 0; done < length; ) {
					while (holdAfter >= 0 && done >= holdAfter) pause();
					int n = Math.min(16384, length - done);
					out.write(body, from + done, n);
					done += n;
				}
			}
		}
		ex.close();
	}

	/**
	 * An interrupt, such as the one from shutdownNow in close, becomes an IOException, so a held
	 * handler ends.
	 */
	private static void pause() throws IOException {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void close() {
		server.stop(0);
		pool.shutdownNow();
	}
}
