/*
 * Takes over the positive button once the dialog is shown, so an empty answer keeps the dialog
 * open instead of closing it. A valid answer is saved together with the chosen question's spinner
 * position in the PinLockPrefs store, and only then is the dialog dismissed.
 * PasswordRecoveryDialogListener later reads this same key to check recovery answers.
 */
package valnonix.apps.libcommon.pinlock.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.pinlock.internal.AppLockManager;
import valnonix.apps.libcommon.text.FormValidator;

/**
 * Stores the selected recovery question and its answer, hashed, when the dialog's positive button is pressed.
 */
public final class RecoveryQuestionDialogListener implements DialogInterface.OnShowListener {

    final AlertDialog dialog;
    final Activity activity;
    final EditText answerField;
    final TextInputLayout answerLayout;
    final Spinner questionSpinner;

    public RecoveryQuestionDialogListener(
        AlertDialog dialog, Activity activity, EditText answerField,
        TextInputLayout answerLayout, Spinner questionSpinner
    ) {
        this.dialog = dialog;
        this.activity = activity;
        this.answerField = answerField;
        this.answerLayout = answerLayout;
        this.questionSpinner = questionSpinner;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                final String answer = FormValidator.requireText(
                    activity, answerField, answerLayout,
                    R.string.pinLockRecoveryQuestionDialogNoAnswerErrorMsg);

                // A null result means no usable answer; nothing is saved and the dialog stays
                // open.
                if (answer == null) {
                    return;
                }

                final PinLockPrefs prefs = new PinLockPrefs(activity);
                // The question is kept as its list position, e.g. 2 for the third entry, so the
                // spinner's order must stay the same for a saved index to mean the same question.
                final int index = questionSpinner.getSelectedItemPosition();

                prefs.store.putInt("pinLockSelectedRecoveryQuestion", index);
                // Each save gets a fresh random salt, so saving the same answer twice stores
                // different strings; compare with AppLockManager.matches, not equals.
                prefs.store.putString("pinLockRecoveryQuestionAnswer", AppLockManager.hash(answer));

                dialogInterface.dismiss();
            }
        });
    }

}
