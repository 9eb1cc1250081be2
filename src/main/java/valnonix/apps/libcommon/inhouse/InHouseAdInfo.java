/*
 * Holds the placement name that in-house ad click logging refers to, plus a log tag.
 */
package valnonix.apps.libcommon.inhouse;

public class InHouseAdInfo {
    static final String TAG = "b";
    String placement;

    public InHouseAdInfo(String placement) {
        this.placement = placement;
    }
}
