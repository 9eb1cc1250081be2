/*
 * HTTP request whose userAgent field is set from UserAgent when the object is constructed.
 */
package valnonix.apps.vd.useragent;

import valnonix.apps.libcommon.net.HttpRequest;

public final class UserAgentProvider extends HttpRequest {

	public UserAgentProvider() {
		super();
		userAgent = UserAgent.getUserAgent();
	}

}
