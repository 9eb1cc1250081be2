package valnonix.apps.libcommon.ads.handler;

/**
 * Implementation of the marker type, used when a component handles no ads.
 */
public final class DefaultAdHandler implements AdHandler {
}
