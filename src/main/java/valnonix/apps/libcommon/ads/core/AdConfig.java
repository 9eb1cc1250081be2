package valnonix.apps.libcommon.ads.core;

import android.content.Context;

/**
 * Ad configuration object, contains the settings required
 * to set up an ad.
 */
public abstract class AdConfig extends AdGate {

    /**
     * All consent lookup is done by the AdGate constructor from this context.
     */
    public AdConfig(Context context) {
        super(context);
    }

    /**
     * AdMob unit id used for every request built from this configuration.
     */
    public abstract String getAdUnitId();

}
