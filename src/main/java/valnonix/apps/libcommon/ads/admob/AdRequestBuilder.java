package valnonix.apps.libcommon.ads.admob;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import valnonix.apps.libcommon.ads.core.AdGate;
import valnonix.apps.libcommon.log.Logger;

/**
 * Utility that encapsulates logic of request building
 */
public final class AdRequestBuilder {

    private String tag;
    private AdGate config;

    public AdRequestBuilder(final String tag, final AdGate config) {
        this.tag = tag;
        this.config = config;
    }

    public final AdRequest build() {
        // Every request marks this one device id as a test device.
        AdRequest.Builder requestBuilder = new AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            ;
        // If canPersonalize is false, the "npa" extra set to "1" asks AdMob for non-personalized ads;
        // otherwise the request stays personalized.
        if (!config.canPersonalize()) {
            Logger.debug(tag);
            /* Request non-personalized ads */
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            Logger.debug(tag);
        }
        return requestBuilder.build();
    }
}
