package valnonix.apps.libcommon.adapter.interleave;

/**
 * Defines behavior of interleaving.
 */
public interface AdSequence {
    /**
     * Total count of items plus inserted ads.
     */
    int size();
    boolean isAdAt(int position);
    /**
     * Returns the source item for a position that is not an ad.
     */
    Object getItem(int position);
}
