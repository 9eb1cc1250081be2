/*
 * Writes an info log entry under this class's tag whenever AdMob reports that an ad click has
 * taken the user out of the app. Each instance keeps the location string it was given at
 * construction.
 */
package valnonix.apps.libcommon.ads.admob;

import com.google.android.gms.ads.AdListener;

import valnonix.apps.libcommon.log.Logger;

public class AdClickListener extends AdListener {

    private static final String TAG = AdClickListener.class.getSimpleName();

    private String location;

    public AdClickListener(final String location) {
        this.location = location;
    }

    /**
     * AdMob calls this when the user clicks an ad and leaves the app, not when the ad loads or
     * opens.
     */
    @Override
    public void onAdLeftApplication() {
        new StringBuilder("AdMob ad click at ").append(this.location);
        Logger.info(TAG);
    }
}
