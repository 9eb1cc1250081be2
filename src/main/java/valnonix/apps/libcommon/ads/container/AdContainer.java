package valnonix.apps.libcommon.ads.container;

/**
 * Marker type for ad containers. It declares no methods.
 */
public interface AdContainer {
}
