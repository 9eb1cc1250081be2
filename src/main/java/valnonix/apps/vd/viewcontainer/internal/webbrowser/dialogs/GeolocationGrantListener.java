/*
 * Answers a WebView geolocation prompt with a grant when its dialog button is clicked.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

public final class GeolocationGrantListener implements DialogInterface.OnClickListener {
    final GeolocationPermissions.Callback callback;
    final String origin;

    public GeolocationGrantListener(GeolocationPermissions.Callback callback, String origin) {
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The arguments are origin, allow=true and retain=true. Retain keeps the grant beyond the
        // page currently displayed instead of applying it to that page only.
        callback.invoke(origin, true, true);
    }
}
