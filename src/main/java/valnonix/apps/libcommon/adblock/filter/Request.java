package valnonix.apps.libcommon.adblock.filter;

/**
 * This represents the url request
 */
public final class Request {

	// the url for the request (http(s)://example.com/*)
	public String url;
	// the request url's finger print
	public FingerPrint fingerPrint;
	// the request options (e.g. the resource type)
	public RequestOptions options;

	// the domain
	public String domain;
	// the source url
	public String sourceUrl;

	/**
	 * The fingerprint is computed once here so every rule checked against this request reuses it.
	 */
	public Request(String url, RequestOptions options, String domain, String sourceUrl) {
		this.url = url;
		this.fingerPrint = new FingerPrint(url);
		this.options = options;
		this.domain = domain;
		this.sourceUrl = sourceUrl;
	}

}
