/*
 * Builds support-library AlertDialogs from string resources or plain text. The one-button, OK and
 * yes/no variants all follow the same steps: create a builder, apply an optional title, set the
 * message and buttons, then call create. Resource-based helpers resolve ids with getString before
 * handing text to the builder, and -1 marks an absent title or icon. NoOpClickListener fills
 * buttons that should only close the dialog.
 */
package valnonix.apps.libcommon.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import valnonix.apps.libcommon.R;

/**
 * Helpers for building alert dialogs that look consistent throughout the app.
 */
public final class Dialogs {
    /**
     * -1 means no title; otherwise the resource is resolved to text and applied without an icon.
     */
    private static void applyTitleRes(AlertDialog.Builder builder, int titleResId) {
        if (titleResId != -1) {
            Context context = builder.getContext();
            String title = context.getString(titleResId);
            applyTitle(builder, title, -1);
        }
    }


    /**
     * A null title leaves both title and icon unset, so an icon only appears alongside a title; -1
     * skips the icon.
     */
    public static void applyTitle(AlertDialog.Builder builder, String title, int iconResId) {
        if (title != null) {
            builder.setTitle(title);
            if (iconResId != -1) {
                builder.setIcon(iconResId);
            }
        }
    }


    public static AlertDialog createOkDialog(Context context, int titleResId, int messageResId,
                                             DialogInterface.OnClickListener callback) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);
        // The title id is resolved directly, so it must name a string resource; the button label
        // comes from the library's OK string.
        applyTitle(dialog, context.getString(titleResId), -1);
        dialog.setMessage(messageResId);
        dialog.setPositiveButton(R.string.okButton, callback);

        return dialog.create();
    }



    /**
     * Creates an untitled dialog with a single "OK" button that does nothing when clicked.
     */
    public static AlertDialog createMessageDialog(Context context, int messageResId) {
        // Passing -1 as the title makes applyTitleRes skip the title.
        return createOneButtonDialog(context, -1, messageResId, R.string.okButton, new NoOpClickListener());
    }

    /**
     * Creates a dialog with a single button; pass -1 as title to leave the title out.
     */
    public static AlertDialog createOneButtonDialog(Context context, int titleResId, int messageResId,
                                                    int buttonTextId, DialogInterface.OnClickListener callback) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);
        applyTitleRes(dialog, titleResId);
        dialog.setMessage(context.getString(messageResId));
        dialog.setPositiveButton(context.getString(buttonTextId), callback);

        return dialog.create();
    }

    public static AlertDialog createYesNoDialog(Context context, int titleResId, int messageResId,
                                                int yesTextId, int noTextId, DialogInterface.OnClickListener callback) {
        // The no button gets a NoOpClickListener, so it only closes the dialog; the yes button
        // uses the caller's listener.
        return createYesNoDialogRes(context, titleResId, messageResId, yesTextId, noTextId, callback, new NoOpClickListener());
    }


    /**
     * All four ids are resolved to strings up front and the text variant does the rest; the title
     * id must name a string, because unlike in createOneButtonDialog, -1 does not mean no title
     * here.
     */
    private static AlertDialog createYesNoDialogRes(Context context, int titleResId, int messageResId,
                                                int yesTextId, int noTextId, DialogInterface.OnClickListener yesCallback, DialogInterface.OnClickListener noCallback) {
        String title = context.getString(titleResId);
        String message = context.getString(messageResId);
        String yesText = context.getString(yesTextId);
        String noText = context.getString(noTextId);

        return createYesNoDialogText(context, title, message, yesText, noText, yesCallback, noCallback);
    }

    /**
     * Generates a standard dialog with 2 buttons - values and default callback handler are specified.
     */
    public static AlertDialog createYesNoDialogText(Context context, String title, String message,
            String yesText, String noText, DialogInterface.OnClickListener yesCallback, DialogInterface.OnClickListener noCallback) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);
        // A null title yields a dialog without a title; the message and both buttons are set
        // regardless.
        applyTitle(dialog, title, -1);
        dialog.setMessage(message);
        dialog.setPositiveButton(yesText, yesCallback);
        dialog.setNegativeButton(noText, noCallback);

        return dialog.create();
    }

    /**
     * Callbacks for a dialog that can be confirmed or cancelled.
     */
    public interface DialogCallbacks {
        /**
         * Called when the user confirms the dialog.
         */
        void onConfirm();

        /**
         * Called when the user cancels the dialog.
         */
        void onCancel();
    }

    /**
     * Both callbacks do nothing, so a subclass overrides only the one it needs.
     */
    public static class DefaultDialogCallbacks implements DialogCallbacks {
        @Override
        public void onConfirm() {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Click listener that does nothing; the dialog simply closes.
     */
    public final static class NoOpClickListener implements DialogInterface.OnClickListener {
        /**
         * Does nothing; AlertDialog dismisses itself after a button click, so the button just
         * closes the dialog.
         */
        @Override
        public final void onClick(DialogInterface dialog, int whichButton) {
        }
    }
}
