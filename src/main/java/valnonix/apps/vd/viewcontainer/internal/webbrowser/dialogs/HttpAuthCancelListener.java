/*
 * Declines a WebView HTTP authentication request by cancelling the held HttpAuthHandler when its
 * dialog button is clicked.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

public final class HttpAuthCancelListener implements DialogInterface.OnClickListener {
    final HttpAuthHandler handler;

    public HttpAuthCancelListener(HttpAuthHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        handler.cancel();
    }
}
