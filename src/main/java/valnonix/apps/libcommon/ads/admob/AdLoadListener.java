/*
 * Writes debug log entries under the class tag when an ad finishes loading and when it is opened.
 * It keeps the location string passed to its constructor.
 */
package valnonix.apps.libcommon.ads.admob;

import com.google.android.gms.ads.AdListener;

import valnonix.apps.libcommon.log.Logger;

public class AdLoadListener extends AdListener {

    private static final String TAG = AdLoadListener.class.getSimpleName();

    private String location;

    public AdLoadListener(final String location) {
        this.location = location;
    }

    @Override
    public void onAdLoaded() {
        new StringBuilder("AdMob ad loaded, location: ").append(this.location);
        Logger.debug(TAG);
    }

    @Override
    public void onAdOpened() {
        new StringBuilder("AdMob ad opened, location: ").append(this.location);
        Logger.debug(TAG);
    }
}
