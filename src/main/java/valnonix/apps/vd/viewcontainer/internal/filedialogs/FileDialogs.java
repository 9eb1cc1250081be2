/*
 * Builds three dialogs for the file view: choosing a sort order, creating a folder and renaming a
 * file. The sort dialog reads the saved order from SortOrderSettings to preselect a row. Through
 * SortChoiceListener it writes back a changed choice and notifies the caller. The folder and
 * rename dialogs re-bind their positive button once shown, so bad input leaves the dialog open
 * with an error on the text field. The folder dialog calls mkdir itself, while renaming is handed
 * to the caller's RenameAction.
 */
package valnonix.apps.vd.viewcontainer.internal.filedialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import valnonix.apps.libcommon.dialog.ActivityAlertBuilder;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.text.ErrorClearingWatcher;
import valnonix.apps.libcommon.text.FormValidator;
import valnonix.apps.vd.R;
import valnonix.apps.vd.fileops.FileNameException;
import valnonix.apps.vd.viewcontainer.internal.sorting.SortOrder;

public final class FileDialogs {

    /**
     * Each row's position comes back as which and is turned into a SortOrder by its code, so the
     * label order must match the codes; with a saved order of NAME_DESC (code 2), the third row
     * starts checked.
     */
    public static AlertDialog createSortDialog(Activity activity, Callback callback) {
        ActivityAlertBuilder builder = new ActivityAlertBuilder(activity);

        builder.setTitle(R.string.fileSortDialogTitle);

        builder.setSingleChoiceItems(sortChoiceLabels(activity),
                SortOrderSettings.getSortOrder().code,
                new SortChoiceListener(callback));
        // This single button closes the dialog without changing anything; tapping a row is what
        // applies a new order.
        builder.setPositiveButton(R.string.cancelButton, new Dialogs.NoOpClickListener());

        return builder.create();
    }

    public static AlertDialog createNewFolderDialog(final Activity activity, final String parentPath,
                                                    final Dialogs.DialogCallbacks callbacks) {
        ActivityAlertBuilder builder = new ActivityAlertBuilder(activity);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_create_folder, null);
        final TextInputLayout inputLayout = contentView.findViewById(R.id.nameInputLayout);
        final EditText editText = inputLayout.findViewById(R.id.name);

        editText.addTextChangedListener(new ErrorClearingWatcher(inputLayout));

        builder.setTitle(R.string.createFolderDialogTitle);
        builder.hideKeyboardOnDismiss = true;
        builder.setView(contentView);
        // The no-op listener only makes the button appear; its real handler is set in onShow, once
        // the button exists.
        builder.setPositiveButton(R.string.createButton, new Dialogs.NoOpClickListener());
        builder.setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        // The positive button is bound here so that invalid input keeps the dialog open
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button createButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                createButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null result means the name was rejected, and returning here keeps the
                        // dialog open for another try.
                        String foldername = FormValidator.requireText(activity,
                                editText, inputLayout, R.string.createFolderNoNameError);
                        if (foldername == null) {
                            return;
                        }

                        // mkdir returns false when the folder already exists, when the parent is
                        // missing or when creation fails; each of these cases gets the same
                        // generic toast and closes the dialog without calling onConfirm.
                        if (!new File(parentPath, foldername).mkdir()) {
                            Toast.makeText(activity, R.string.createFolderUnknownError,
                                    Toast.LENGTH_SHORT).show();

                            dialogInterface.dismiss();
                            return;
                        }

                        callbacks.onConfirm();
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    public static AlertDialog createRenameDialog(final Activity activity, final File file, final RenameAction action) {
        ActivityAlertBuilder builder = new ActivityAlertBuilder(activity);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null);
        final TextInputLayout inputLayout = contentView.findViewById(R.id.nameInputLayout);
        final EditText editText = inputLayout.findViewById(R.id.name);

        editText.addTextChangedListener(new ErrorClearingWatcher(inputLayout));

        // For a file such as photo.jpg, the field starts with the extension text, e.g. ".jpg", so
        // the user only needs to supply the base name.
        prefillExtension(editText, file);

        builder.setTitle(R.string.renameDialogTitle);
        builder.hideKeyboardOnDismiss = true;
        builder.setView(contentView);
        builder.setPositiveButton(R.string.renameButton, new Dialogs.NoOpClickListener());
        builder.setNegativeButton(R.string.cancelButton, new Dialogs.NoOpClickListener());

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button createButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                createButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The raw field text goes to the caller unchecked; checking it is the
                            // RenameAction's job, and a bad name is signalled with
                            // FileNameException.
                            action.rename(editText.getText().toString(), file);
                            dialogInterface.dismiss();
                        } catch (FileNameException e) {
                            inputLayout.setError(e.getMessage());
                        } catch (IOException e) {
                            Toast.makeText(activity, R.string.renameUnknownError,
                                    Toast.LENGTH_SHORT).show();

                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Each array index equals a SortOrder code, from 0 for DEFAULT through 6 for SIZE_DESC, so
     * reorder both together.
     */
    private static CharSequence[] sortChoiceLabels(Context c) {
        return new CharSequence[]{
                c.getString(R.string.fileSortDialogDefaultSort),
                c.getString(R.string.fileSortDialogNameSortAsc),
                c.getString(R.string.fileSortDialogNameSortDesc),
                c.getString(R.string.fileSortDialogDateSortAsc),
                c.getString(R.string.fileSortDialogDateSortDesc),
                c.getString(R.string.fileSortDialogSizeSortAsc),
                c.getString(R.string.fileSortDialogSizeSortDesc)
        };
    }

    /**
     * Directories get an empty field. A file without an extension gets an empty string, and any
     * other file gets a dot plus its extension.
     */
    private static void prefillExtension(EditText editText, File file) {
        if (file.isDirectory()) {
            return;
        }

        String name = file.getName();
        String ext;
        if (!FilePaths.hasExtension(name)) {
            ext = "";
        } else {
            ext = "." + FilePaths.getExtension(name);
        }

        editText.setText(ext);
    }

    static final class SortChoiceListener implements DialogInterface.OnClickListener {

        private Callback callback;

        public SortChoiceListener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SortOrder currentSortOrder = SortOrderSettings.getSortOrder();
            // A position with no matching code falls back to DEFAULT.
            SortOrder newSortOrder = SortOrder.fromCode(which, SortOrder.DEFAULT);

            // Re-selecting the current order only closes the dialog, so the callback and any
            // re-sort it triggers are skipped.
            if (currentSortOrder != newSortOrder) {
                SortOrderSettings.setSortOrder(newSortOrder);

                callback.onFinished();
            }

            // Tapping a single-choice row does not close an AlertDialog by itself, so it is
            // dismissed here.
            dialog.dismiss();
        }
    }

    /**
     * The sort dialog calls this only when the saved order has actually changed.
     */
    public interface Callback {

        void onFinished();
    }

    /**
     * Performs the rename. Throwing FileNameException keeps the dialog open with the message on
     * the field, while IOException closes it with a generic toast.
     */
    public interface RenameAction {

        void rename(String newName, File file) throws FileNameException, IOException;
    }
}
