/*
 * Positive-button handler for the popup dialog from BrowserChromeClient.onCreateWindow; it passes
 * the stored window-creation message to openWindow, which opens a tab, attaches its WebView and
 * sends the message.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.content.DialogInterface;
import android.os.Message;

final class PopupAskOpenListener implements DialogInterface.OnClickListener {
    final BrowserChromeClient browserChromeClient;
    final Message message;

    PopupAskOpenListener(BrowserChromeClient browserChromeClient, Message message) {
        this.browserChromeClient = browserChromeClient;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        browserChromeClient.openWindow(message);
    }
}
