/*
 * Reads fields from mailto: URLs through android.net.MailTo. Parse failures and absent fields
 * become "" or an empty array, so callers never get null, and each getter parses the URL afresh.
 */
package valnonix.apps.libcommon.links;

import java.util.Map;

public final class MailToParser {

    public static String getTo(String mailToUrl) {
        try {
            String to = android.net.MailTo.parse(mailToUrl).getTo();
            if (to != null)
                return to;
        }
        catch (Exception ignored) {
        }
        return "";
    }

    public static String getSubject(String mailToUrl) {
        try {
            String subject = android.net.MailTo.parse(mailToUrl).getSubject();
            if (subject != null)
                return subject;
        }
        catch (Exception ignored) {
        }
        return "";
    }

    public static String getBody(String mailToUrl) {
        try {
            String body = android.net.MailTo.parse(mailToUrl).getBody();
            if (body != null)
                return body;
        }
        catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Looks up the header by the exact name given and splits its value on ';', so a value "a;b"
     * yields two entries.
     */
    public static String[] getHeaderValues(String mailToUrl, String header) {
        try {
            android.net.MailTo mailTo = android.net.MailTo.parse(mailToUrl);
            Map<String, String> headerMap = mailTo.getHeaders();
            String headers = headerMap.get(header);
            if (headers != null)
                return headers.split(";");
        }
        catch (Exception ignored) {
        }
        return new String[0];
    }
}
