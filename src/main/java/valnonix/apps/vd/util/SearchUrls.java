package valnonix.apps.vd.util;

import java.io.UnsupportedEncodingException;

import valnonix.apps.libcommon.links.UrlCodec;

/**
 * Builds a search link from the query.
 */
public final class SearchUrls {
	public static String getGoogleSearchUrl(String query) {
		// The typed text is URL-encoded here, so characters such as '+', '&' and '#' stay part of
		// the query.
		try {
			query = UrlCodec.encode(query);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		return String.format("https://www.google.com/search?q=%s", query);
	}
}
