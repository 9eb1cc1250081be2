/*
 * Puts a validating handler on an AlertDialog's positive button once the dialog is shown. When the
 * button is clicked, the handler reads the name field and then the URL field through
 * FormValidator.requireText. It stops at the first field that yields null. Otherwise it writes
 * both values into the held VideoItem, calls the callbacks' onConfirm and dismisses the dialog
 * itself.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.text.FormValidator;
import valnonix.apps.vd.R;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.model.VideoItem;

public final class BookmarkEditShowListener implements DialogInterface.OnShowListener {
        final AlertDialog dialog;
        final Activity activity;
        final EditText nameField;
        final TextInputLayout nameLayout;
        final EditText urlField;
        final TextInputLayout urlLayout;
        final VideoItem item;
        final Dialogs.DialogCallbacks callbacks;

        public BookmarkEditShowListener(AlertDialog dialog, Activity activity, EditText nameField,
                                        TextInputLayout nameLayout, EditText urlField, TextInputLayout urlLayout,
                                        VideoItem item, Dialogs.DialogCallbacks callbacks) {
            this.dialog = dialog;
            this.activity = activity;
            this.nameField = nameField;
            this.nameLayout = nameLayout;
            this.urlField = urlField;
            this.urlLayout = urlLayout;
            this.item = item;
            this.callbacks = callbacks;
        }

        @Override
        public final void onShow(final DialogInterface di) {
            // This runs in onShow because AlertDialog creates its buttons only when it is shown.
            // Replacing the button's own View click listener also removes the automatic dismiss,
            // so the dialog stays open until di.dismiss() runs after valid input.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    String name = FormValidator.requireText(activity, nameField, nameLayout,
                            R.string.browserViewContainerBookmarkEditDialogNoNameErrorMsg);
                    // A null result means the name failed the check. Returning here keeps the
                    // dialog open, and the URL field is not checked at all.
                    if (name == null) {
                        return;
                    }

                    String url = FormValidator.requireText(activity, urlField, urlLayout,
                            R.string.browserViewContainerBookmarkEditDialogNoUrlErrorMsg);

                    if (url == null) {
                        return;
                    }

                    item.name = name;
                    item.url = url;
                    DaoFactory.getBookmarkDao().remove(item);

                    // onConfirm runs before dismiss, so the callback sees the item with its new
                    // name and url while the dialog is still showing.
                    callbacks.onConfirm();
                    di.dismiss();
                }
            });
        }
    }
