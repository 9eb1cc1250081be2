/*
 * Runs the caller's ActionCallback when an ad load fails with NO_FILL. Every other error code is
 * ignored, leaving logging to the other listeners in the multiplexer.
 */
package valnonix.apps.libcommon.ads.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import valnonix.apps.libcommon.ads.view.ActionCallback;
import valnonix.apps.libcommon.log.Logger;

public class NoFillListener extends AdListener {

    private static final String TAG = NoFillListener.class.getSimpleName();

    private ActionCallback callback;

    public NoFillListener(final ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAdFailedToLoad(final int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_NO_FILL:
                Logger.debug(TAG);
                // The callback must be non-null, or a no-fill failure throws NullPointerException
                // here.
                this.callback.run();
                break;
            default:
                break;
        }
    }
}
