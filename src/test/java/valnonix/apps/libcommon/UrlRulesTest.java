/*
 * Checks with plain assertions how the link helpers read and rewrite URL strings: scheme checks
 * and stripping, host, path and extension extraction, domain reduction, relative resolution, form
 * encoding, mailto and tel parsing, and data: URLs written to files. Each test method stands
 * alone. Only dataUrls touches the file system, through the temporary folder rule.
 */
package valnonix.apps.libcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import valnonix.apps.libcommon.links.DataUrl;
import valnonix.apps.libcommon.links.HostUtils;
import valnonix.apps.libcommon.links.MailToParser;
import valnonix.apps.libcommon.links.TelUrl;
import valnonix.apps.libcommon.links.UrlCodec;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.text.TextScanner;

/** URL rules the browser, downloads and ad block rest on: scheme, host, path, extension, resolve, data:/mailto:/tel:. */
@RunWith(RobolectricTestRunner.class)
public class UrlRulesTest {
	/**
	 * TemporaryFolder makes a new root before each test and deletes it afterwards, so files
	 * written in dataUrls never carry over between runs.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void schemes() {
		assertTrue(UrlUtils.isHttpUrl("http://a.com/x"));
		assertFalse(UrlUtils.isHttpUrl("https://a.com/x"));
		// A single slash after the scheme is refused, so the http check needs the full "://" form,
		// not just the "http:" prefix.
		assertFalse(UrlUtils.isHttpUrl("http:/a.com"));
		assertTrue(UrlUtils.isHttpOrHttps("https://a.com"));
		assertFalse(UrlUtils.isHttpOrHttps("ftp://a.com"));
		assertFalse(UrlUtils.isHttpOrHttps("javascript:alert(1)"));
		// SDK 35 blocks cleartext, so a bare domain gets https.
		assertEquals("https://a.com", UrlUtils.withHttpScheme("a.com"));
		assertEquals("about", UrlUtils.getScheme("about:blank"));
		// An empty scheme before the colon and a string with no colon both give null rather than
		// an empty string.
		assertNull(UrlUtils.getScheme("://a.com"));
		assertNull(UrlUtils.getScheme("a.com/x"));
		assertTrue(UrlUtils.hasScheme("blob:https://a.com/1"));
		assertFalse(UrlUtils.hasScheme("www.a.com"));
		assertEquals("a.com/x", UrlUtils.stripScheme("https://a.com/x"));
		// "mailto:" has no "//" after it, yet it is still dropped, so stripping does not depend on
		// the slashes.
		assertEquals("x@y.com", UrlUtils.stripScheme("mailto:x@y.com"));
		assertEquals("a.com", UrlUtils.stripScheme("a.com"));
		assertEquals("a.com/p", UrlUtils.stripSchemeAndWww("http://www.a.com/p"));
		assertEquals("mail.a.com", UrlUtils.stripSchemeAndWww("mail.a.com"));
	}

	@Test
	public void hostPathAndExtension() {
		assertEquals("sub.a.com", UrlUtils.getHost("https://sub.a.com:8080/p?q=1"));
		// Input that does not parse gives "", not null.
		assertEquals("", UrlUtils.getHost("not a url"));
		assertEquals("/d/f.mp4", UrlUtils.getPath("http://a.com/d/f.mp4?x=1#y"));
		assertEquals("", UrlUtils.getPath("a.com/d"));
		// The query is ignored. The extension is the last dot part of the last path segment, so
		// "file.tar.gz?x=a.mp4" gives "gz", not "mp4".
		assertEquals("gz", UrlUtils.getFileExtension("http://a.com/v/file.tar.gz?x=a.mp4"));
		// Case is kept, and a trailing slash is passed over, so the segment before it counts.
		assertEquals("MP4", UrlUtils.getFileExtension("http://a.com/f.MP4/"));
		// Parameters after ';' are cut off before the extension is taken.
		assertEquals("m3u8", UrlUtils.getFileExtension("http://a.com/live/index.m3u8;jsessionid=1"));
		assertEquals("", UrlUtils.getFileExtension("http://a.com/noext"));
		// A dot in a folder name does not give the file below it an extension; a trailing dot or
		// an empty path also gives "".
		assertEquals("", UrlUtils.getFileExtension("http://a.com/v.d/file"));
		assertEquals("", UrlUtils.getFileExtension("http://a.com/file."));
		assertEquals("", UrlUtils.getFileExtension("http://a.com"));
		assertEquals("http://a.com", UrlUtils.stripTrailingSlashes("http://a.com//"));
		assertEquals("a.com", HostUtils.getDomain("https://www.m.a.com/x"));
		assertEquals("mobile.a.com", HostUtils.getDomain("https://mobile.a.com/x"));
		assertEquals("", HostUtils.getDomain("not a url"));
		// The scanner behind the extension rule and the download file names.
		assertEquals(2, TextScanner.indexOfWordStart("..ab", 0));
		// From index 2 of "ab.." only dots remain, so no word start is found and -1 comes back.
		assertEquals(-1, TextScanner.indexOfWordStart("ab..", 2));
		// The result is the index just past the word: "ab" in "ab.c" ends at 2, and from 1 in
		// "abc" the end is the length, 3.
		assertEquals(2, TextScanner.indexOfWordEnd("ab.c", 0));
		assertEquals(3, TextScanner.indexOfWordEnd("abc", 1));
		// Gives the index of the first character after the leading dots: 2 for "..a.b", and 0 for
		// "a.b", which has none.
		assertEquals(2, TextScanner.skipLeading("..a.b", 0));
		assertEquals(0, TextScanner.skipLeading("a.b", 0));
	}

	@Test
	public void resolve() {
		String page = "http://a.com/d/page.html?q=1";
		// "../" climbs out of /d/ and the base's query is dropped. A "//" reference takes the
		// base's http scheme, and an absolute URL replaces the base outright.
		assertEquals("http://a.com/img/x.png", UrlUtils.resolve(page, "../img/x.png"));
		assertEquals("http://cdn.b.com/x.ts", UrlUtils.resolve(page, "//cdn.b.com/x.ts"));
		assertEquals("https://c.com/y", UrlUtils.resolve(page, "https://c.com/y"));
		// A base that is not a URL makes resolve return "" rather than throw.
		assertEquals("", UrlUtils.resolve("no base", "x.png"));
	}

	@Test
	public void codecMailAndTel() throws Exception {
		// A space becomes '+', '&' and '/' are escaped, and é is written as its two UTF-8 bytes,
		// %C3%A9.
		assertEquals("a+b%26c%2F%C3%A9", UrlCodec.encode("a b&c/é"));
		assertEquals("a b&c/é", UrlCodec.decode("a+b%26c%2F%C3%A9"));
		assertEquals("a b", UrlCodec.decodeSafely("a%20b"));
		// A '%' without two hex digits after it is left as it is.
		assertEquals("100%", UrlCodec.decodeSafely("100%"));
		// The recipient ends at '?', header values are percent-decoded, and cc holds two addresses
		// split at ';'.
		String mail = "mailto:a@b.com?subject=Hi%20there&body=Yo&cc=x@y.com;z@w.com";
		assertEquals("a@b.com", MailToParser.getTo(mail));
		assertEquals("Hi there", MailToParser.getSubject(mail));
		assertEquals("Yo", MailToParser.getBody(mail));
		assertArrayEquals(new String[] {"x@y.com", "z@w.com"}, MailToParser.getHeaderValues(mail, "cc"));
		// A URL that is not mailto, or a missing header, gives "" rather than null.
		assertEquals("", MailToParser.getTo("http://a.com"));
		assertEquals("", MailToParser.getSubject("mailto:a@b.com"));
		// "tel:" is added only when absent and spaces are kept; reading a number without the
		// prefix gives "".
		assertEquals("tel:+1 23", TelUrl.toTelUri("+1 23"));
		assertEquals("tel:123", TelUrl.toTelUri("tel:123"));
		assertEquals("+1 23", TelUrl.fromTelUri("tel:+1 23"));
		assertEquals("", TelUrl.fromTelUri("123"));
	}

	@Test
	public void dataUrls() throws Exception {
		// A data: URL needs a comma: "data:,x" counts with an empty header, "data:text/plain" does
		// not.
		assertTrue(DataUrl.isDataUrl("data:,x"));
		assertFalse(DataUrl.isDataUrl("data:text/plain"));
		assertEquals("png", DataUrl.getMimeExtension("data:image/png;base64,iVBORw0KGgo="));
		// An empty media type maps to "txt".
		assertEquals("txt", DataUrl.getMimeExtension("data:,hello"));
		// A ';' in the payload is not part of the header.
		assertEquals("html", DataUrl.getMimeExtension("data:text/html,<b style=\"a:1;\">x</b>"));
		File b64 = new File(tmp.getRoot(), "b64"), plain = new File(tmp.getRoot(), "plain"), bad = new File(tmp.getRoot(), "bad");
		assertTrue(DataUrl.decodeToFile("data:text/plain;charset=utf-8;base64,aGVsbG8=", b64.getPath()));
		assertEquals("hello", new String(Files.readAllBytes(b64.toPath()), StandardCharsets.UTF_8));
		// ";base64" after the comma is payload, not an encoding.
		assertTrue(DataUrl.decodeToFile("data:text/plain,x;base64", plain.getPath()));
		assertEquals("x;base64", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
		// escapes are decoded, and the longer file written before is replaced
		assertTrue(DataUrl.decodeToFile("data:,a%20b", plain.getPath()));
		assertEquals("a b", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
		// Input that is not a data: URL returns false, and the next line shows no file was
		// created.
		assertFalse(DataUrl.decodeToFile("http://a.com/x", bad.getPath()));
		assertFalse(bad.exists());
		// A missing parent folder makes decodeToFile return false rather than throw.
		assertFalse(DataUrl.decodeToFile("data:,x", new File(tmp.getRoot(), "no/dir/f").getPath()));
	}
}
