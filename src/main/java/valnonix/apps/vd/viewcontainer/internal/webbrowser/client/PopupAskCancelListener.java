/*
 * Negative-button handler for the popup dialog built in BrowserChromeClient.onCreateWindow; it
 * sends the window-creation message back without attaching any WebView, so no tab is opened.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.content.DialogInterface;
import android.os.Message;

final class PopupAskCancelListener implements DialogInterface.OnClickListener {
    final BrowserChromeClient browserChromeClient;
    final Message message;

    PopupAskCancelListener(BrowserChromeClient browserChromeClient, Message message) {
        this.browserChromeClient = browserChromeClient;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        message.sendToTarget();
    }
}
