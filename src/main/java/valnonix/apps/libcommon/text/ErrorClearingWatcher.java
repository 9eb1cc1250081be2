package valnonix.apps.libcommon.text;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clears error label when field is edited
 */
public final class ErrorClearingWatcher implements TextWatcher {

    private TextInputLayout layout;

    /**
     * Create watcher
     *
     * @param layout text layout containing field being watched
     */
    public ErrorClearingWatcher(TextInputLayout layout) {
        this.layout = layout;
    }


    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit to the field clears the error and disables the error area, so a label set by
        // validation disappears as soon as the user types.
        layout.setError(null);
        // Disabling after clearing also collapses the space the error label reserved in the
        // layout.
        layout.setErrorEnabled(false);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // nothing to do
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do
    }
}
