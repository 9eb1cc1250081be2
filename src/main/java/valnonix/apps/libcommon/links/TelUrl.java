/*
 * Converts between phone numbers and tel: URIs. toTelUri leaves an existing "tel:" prefix alone,
 * and fromTelUri returns "" for input without it.
 */
package valnonix.apps.libcommon.links;

public final class TelUrl {

    public static String toTelUri(String phoneNumber) {
        if (phoneNumber.startsWith("tel:")) {
            return phoneNumber;
        }
        return "tel:" + phoneNumber;
    }

    public static String fromTelUri(String phoneUri) {
        if (phoneUri.startsWith("tel:")) {
            return phoneUri.substring("tel:".length());
        }
        return "";
    }
}
