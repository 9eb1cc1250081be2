package valnonix.apps.libcommon.ads.slot;

/**
 * Common type for ad slots
 */
public interface AdSlot {}
