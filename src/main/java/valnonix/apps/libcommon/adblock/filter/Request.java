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

	// the url of the page making the request
	public String pageUrl;
	// the host of that page
	public String pageHost;

	/**
	 * The fingerprint is computed once here so every rule checked against this request reuses it.
	 */
	public Request(String url, RequestOptions options, String pageUrl, String pageHost) {
		this.url = url;
		this.fingerPrint = new FingerPrint(url);
		this.options = options;
		this.pageUrl = pageUrl;
		this.pageHost = pageHost;
	}

}
