/*
 * Answers a WebView HTTP authentication request with the credentials typed into two fields when
 * its dialog button is clicked.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

public final class HttpAuthLoginListener implements DialogInterface.OnClickListener {
    final HttpAuthHandler handler;
    final EditText usernameField;
    final EditText passwordField;

    public HttpAuthLoginListener(HttpAuthHandler handler, EditText usernameField, EditText passwordField) {
        this.handler = handler;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both fields are read at click time, not at construction. An empty field is sent as an
        // empty string rather than null.
        handler.proceed(usernameField.getText().toString(), passwordField.getText().toString());
    }
}
