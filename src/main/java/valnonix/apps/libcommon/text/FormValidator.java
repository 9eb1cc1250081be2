package valnonix.apps.libcommon.text;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

/**
 * Form field validation helpers
 */
public final class FormValidator {

    /**
     * Checks that field contains text - if not, set error message
     *
     * @param context   context for getting error text
     * @param field     field to check
     * @param layout    layout holding the field
     * @param messageId error message
     * @return text if no error, null if error
     */
    public static String requireText(Context context, EditText field, TextInputLayout layout, int messageId) {
        // Whitespace counts as text here, so a field holding only spaces passes the check.
        final String text = field.getText().toString();

        // if field has no text
        if (text.isEmpty()) {
            // set error message
            layout.setError(context.getString(messageId));
            // return no text
            return null;
        }

        // A non-empty result leaves any existing error label untouched; clearing it is left to
        // ErrorClearingWatcher.
        return text;
    }
}
