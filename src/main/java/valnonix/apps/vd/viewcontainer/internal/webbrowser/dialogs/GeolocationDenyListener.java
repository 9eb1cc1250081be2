/*
 * Answers a WebView geolocation prompt with a refusal when its dialog button is clicked.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

public final class GeolocationDenyListener implements DialogInterface.OnClickListener {
    final GeolocationPermissions.Callback callback;
    final String origin;

    public GeolocationDenyListener(GeolocationPermissions.Callback callback, String origin) {
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The arguments are origin, allow=false and retain=true. Retain keeps the decision beyond
        // the page currently displayed instead of applying it to that page only.
        callback.invoke(origin, false, true);
    }
}
