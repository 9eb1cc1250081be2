package valnonix.apps.libcommon.screen;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Takes the screen back from the soft keyboard, e.g. after a text was submitted or a dialog
 * was dismissed.
 */
public final class ScreenCapture {
    private final InputMethodManager inputMethodManager;

    public ScreenCapture(Context context) {
        // Looked up once, when the object is built.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Closes the soft keyboard shown for the window of the given view.
     */
    public final void hideKeyboard(View view) {
        // Flags 0 put no limit on hiding, so a keyboard shown explicitly is closed as well.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Any view of the window will do, e.g. a root or decor view.
     */
    public final void capture(View view) {
        // Has the same effect as hideKeyboard(view).
        hideKeyboard(view);
    }
}
