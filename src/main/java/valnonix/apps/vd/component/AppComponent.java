/*
 * Configures a request client with a factory that builds a new UserAgentProvider on every
 * createRequest call, so each request takes the user agent that is current when it is created.
 */
package valnonix.apps.vd.component;

import valnonix.apps.libcommon.http.RequestClient;
import valnonix.apps.libcommon.net.HttpRequest;
import valnonix.apps.libcommon.net.HttpRequestFactory;
import valnonix.apps.vd.useragent.UserAgentProvider;

public final class AppComponent extends RequestClient {

	public AppComponent() {
		super(new UserAgentRequestFactory());
	}

	static final class UserAgentRequestFactory implements HttpRequestFactory {

		@Override
		public HttpRequest createRequest() {
			return new UserAgentProvider();
		}

	}
}
