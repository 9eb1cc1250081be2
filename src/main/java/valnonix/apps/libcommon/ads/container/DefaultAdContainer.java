package valnonix.apps.libcommon.ads.container;

/**
 * Empty implementation of the container marker, with no state or behaviour.
 */
public final class DefaultAdContainer implements AdContainer {
}
