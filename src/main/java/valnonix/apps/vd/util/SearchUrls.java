package valnonix.apps.vd.util;

/**
 * Builds a search link from the query.
 */
public final class SearchUrls {
	public static String getGoogleSearchUrl(String query) {
		// The query is inserted exactly as given, so it must already be URL-encoded.
		return String.format("https://www.google.com/search?q=%s", query);
	}
}
