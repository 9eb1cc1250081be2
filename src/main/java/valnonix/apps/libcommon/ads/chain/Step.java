package valnonix.apps.libcommon.ads.chain;

/**
 * Interface for ad chain steps
 */
public interface Step {
    /**
     * Start ad load
     */
    void start();

    /**
     * Reset ad load
     */
    void reset();
}
