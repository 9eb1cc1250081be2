/*
 * Declares a single factory method that produces a new HttpRequest.
 */
package valnonix.apps.libcommon.net;

public interface HttpRequestFactory { HttpRequest createRequest(); }
