/*
 * Turns an Enter key press in an EditText into a submit event: the field's text is handed to every
 * registered listener in registration order, and then the soft keyboard is hidden.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.screen.ScreenCapture;
import valnonix.apps.vd.application.MyApplication;

public final class EnterKeyListener implements View.OnKeyListener {
    private List<OnSubmitListener> submitListeners = new ArrayList<>();

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only ACTION_DOWN is handled, so a single press does not submit a second time on key-up.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            // The listener must be attached to an EditText; otherwise this cast fails.
            String url = ((EditText)view).getText().toString();

            for (OnSubmitListener listener : submitListeners) {
                listener.onSubmit(url);
            }

            ScreenCapture screenCapture = new ScreenCapture(MyApplication.getInstance());
            screenCapture.hideKeyboard(view);

            // Consuming the event stops the field from handling Enter itself; every other key
            // returns false and keeps its default behaviour.
            return true;
        }
        return false;
    }

    public final void addOnSubmitListener(OnSubmitListener listener) {
        submitListeners.add(listener);
    }

    public interface OnSubmitListener {
        void onSubmit(String text);
    }
}
