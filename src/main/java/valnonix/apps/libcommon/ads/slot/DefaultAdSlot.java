package valnonix.apps.libcommon.ads.slot;

/**
 * Empty default implementation of AdSlot
 */
public final class DefaultAdSlot implements AdSlot {
}
