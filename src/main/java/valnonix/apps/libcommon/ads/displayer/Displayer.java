package valnonix.apps.libcommon.ads.displayer;

/**
 * Interface for displayers
 * Simple wrapper around ad containers
 */
public interface Displayer {

    /**
     * Show the contents
     */
    void show();

    /**
     * Can the display be shown?
     *
     * @return true if display can be shown, false if not
     */
    boolean canShow();

    /**
     * Reset the displayer
     */
    void reset();
}
