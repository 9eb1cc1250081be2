/*
 * Turns AdMob load-failure codes into readable names and writes an error log entry under the class
 * tag. It is registered next to the other listeners through AdListenerMultiplexer, so it sees the
 * same error code that NoFillListener acts on.
 */
package valnonix.apps.libcommon.ads.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import valnonix.apps.libcommon.log.Logger;

public class AdFailureListener extends AdListener {

    private static final String TAG = AdFailureListener.class.getSimpleName();

    private String location;

    public AdFailureListener(final String location) {
        this.location = location;
    }

    @Override
    public void onAdFailedToLoad(final int errorCode) {
        final String codeName;

        // The four known AdRequest codes map to their constant names. Any other value falls back
        // to its decimal text, so a code of 7 becomes "7".
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                codeName = "INTERNAL_ERROR";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                codeName = "INVALID_REQUEST";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                codeName = "NETWORK_ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                codeName = "NO_FILL";
                break;
            default:
                codeName = String.valueOf(errorCode);
                break;
        }

        new StringBuilder("AdMob  onFailedToReceiveAd - error code: ").append(codeName)
                .append(", clickLocation: ").append(this.location);
        Logger.error(TAG);
    }

}
