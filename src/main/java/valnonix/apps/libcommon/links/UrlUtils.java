/*
 * Classifies, splits and resolves URL strings. Scheme tests check the literal prefix and then
 * confirm it with getScheme, which asks java.net.URL and falls back to the text before the first
 * colon. Host and path come from java.net.URL and are "" when it rejects the string,
 * getFileExtension builds on getPath and TextScanner word bounds, and resolve keeps absolute URLs
 * and resolves the rest against a base page.
 */
package valnonix.apps.libcommon.links;

import android.os.Build;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import valnonix.apps.libcommon.text.TextScanner;

public final class UrlUtils {

    public static boolean isHttpUrl(String url) {
        if (!url.startsWith("http://"))
            return false;
        String scheme = getScheme(url);
        return scheme != null && scheme.equals("http");
    }

    private static boolean isHttpsUrl(String url) {
        if (!url.startsWith("https://"))
            return false;
        String scheme = getScheme(url);
        return scheme != null && scheme.equals("https");
    }

    public static boolean isHttpOrHttps(String url) {
        return isHttpUrl(url) || isHttpsUrl(url);
    }

    /**
     * Absolute means java.net.URI finds a scheme; strings it cannot parse, such as ones with
     * spaces, count as not absolute.
     */
    private static boolean isAbsoluteUrl(String url) {
        try {
            return new URI(url).isAbsolute();
        }
        catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Uses https from API level 28 (P) on and http before it.
     */
    public static String withHttpScheme(String domain) {
        String scheme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "https" : "http";
        return scheme + "://" + domain;
    }

    public static String stripScheme(String url) {
        int startIndex = url.indexOf("://");
        if (startIndex != -1) {
            startIndex += 3;
        }
        if (startIndex == -1) {
            startIndex = url.indexOf(':');
            if (startIndex != -1) {
                startIndex += 1;
            }
        }
        if (startIndex == -1) {
            startIndex = 0;
        }
        return url.substring(startIndex);
    }

    public static String stripSchemeAndWww(String url) {
        String rest = stripScheme(url);
        return rest.startsWith("www.") ? rest.substring("www.".length()) : rest;
    }

    public static String getScheme(String url) {
        try {
            URL urlObj = new URL(url);
            if (urlObj.getProtocol() != null) {
                return urlObj.getProtocol();
            }
        } catch (MalformedURLException ignored) {
        }

        int colonIndex = url.indexOf(':');
        if (colonIndex == -1 || url.startsWith("://", colonIndex)) {
            return null;
        }
        return url.substring(0, colonIndex);
    }

    /**
     * An empty scheme arises only from a leading colon, as in ":x", which getScheme returns as ""
     * and this method reports as false.
     */
    public static boolean hasScheme(String url) {
        String scheme = getScheme(url);
        return scheme != null && scheme.length() > 0;
    }

    public static String getHost(String pageUrl) {
        try {
            URL url = new URL(pageUrl);
            return url.getHost();
        } catch (MalformedURLException e) {
        }
        return "";
    }

    public static String getPath(String pageUrl) {
        try {
            URL url = new URL(pageUrl);
            return url.getPath();
        } catch (MalformedURLException e) {
        }
        return "";
    }

    public static String getFileExtension(String url) {
        String path = getPath(url);
        return getFileExtensionFromPath(path);
    }

    /**
     * Example: in "/dir/photo.jpg" the last '.' is at index 10, past the last '/' at 4, so the
     * extension is the TextScanner word that starts after the dot. An empty path gives "".
     */
    private static String getFileExtensionFromPath(String path) {
        if (path.length() == 0)
            return "";
        int extEndIndex = path.lastIndexOf('.');
        // A dot before the last name belongs to a folder, as in "/v.d/file".
        if (extEndIndex < stripTrailingSlashes(path).lastIndexOf('/'))
            extEndIndex = -1;
        int extStartIndex = extEndIndex != -1 ? TextScanner.indexOfWordStart(path, extEndIndex + 1) : -1;
        if (extStartIndex != -1) {
            extEndIndex = TextScanner.indexOfWordEnd(path, extStartIndex + 1);
        }
        return extStartIndex != -1 ? path.substring(extStartIndex, extEndIndex) : "";
    }

    /**
     * Removes every trailing '/', so "a/b//" becomes "a/b" and "///" becomes "".
     */
    public static String stripTrailingSlashes(final String url) {
        return url.replaceAll("/+$", "");
    }

    private static String resolveRelative(String pageUrl, String url) {
        try {
            URL baseUrl = new URL(pageUrl);
            URL resolved = new URL(baseUrl, url);
            return resolved.toString();
        }
        catch (MalformedURLException ignored) {
        }
        return "";
    }

    public static String resolve(String basePageUrl, String pathUrl) {
        if (isAbsoluteUrl(pathUrl)) {
            return pathUrl;
        }
        return resolveRelative(basePageUrl, pathUrl);
    }
}
