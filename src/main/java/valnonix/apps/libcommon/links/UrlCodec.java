/*
 * Wraps UTF-8 form encoding and decoding from java.net. encode and decode pass the checked
 * exception on to the caller.
 */
package valnonix.apps.libcommon.links;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import valnonix.apps.libcommon.log.Logger;

public class UrlCodec {

    private static final String TAG = "e";

    protected UrlCodec() {
    }

    public static String encode(String url) throws UnsupportedEncodingException {
        return URLEncoder.encode(url, "UTF-8");
    }

    public static String decode(String url) throws UnsupportedEncodingException {
        return URLDecoder.decode(url, "UTF-8");
    }

    /**
     * URLDecoder turns '+' into a space and throws IllegalArgumentException on bad escapes such as
     * "%zz". Catching Exception covers that case, and the input is returned unchanged.
     */
    public static String decodeSafely(String url) {
        String source = url;
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            "Url decode exception: ".concat(String.valueOf(source));
            Logger.warn(TAG);
        }
        return url;
    }
}
