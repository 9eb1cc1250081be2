package valnonix.apps.libcommon.ads.handler;

/**
 * Marker type for the ad handling of a screen component; it has no members.
 */
public interface AdHandler {
}
