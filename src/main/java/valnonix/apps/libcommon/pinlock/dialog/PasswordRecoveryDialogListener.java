/*
 * Takes over the positive button once the dialog is shown, so a missing or wrong answer leaves the
 * dialog open with an error instead of closing it. The stored answer comes from the given prefs
 * and is compared by AppLockManager.matches, which handles both salted hashes and plain text. On a
 * match the listener's onRecovered runs first, and the dialog is dismissed after it.
 */
package valnonix.apps.libcommon.pinlock.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.pinlock.internal.AppLockManager;
import valnonix.apps.libcommon.text.FormValidator;

/**
 * Checks the entered recovery answer against the stored one when the dialog's positive button is pressed.
 */
public final class PasswordRecoveryDialogListener implements DialogInterface.OnShowListener {

    /**
     * All six are set once in the constructor and only read inside the click handler.
     */
    final AlertDialog dialog;
    final Activity activity;
    final EditText answerField;
    final TextInputLayout answerLayout;
    final PinLockPrefs prefs;
    final RecoveryDialog.OnRecoveredListener listener;

    public PasswordRecoveryDialogListener(
        AlertDialog dialog, Activity activity, EditText answerField, TextInputLayout answerLayout,
        PinLockPrefs prefs, RecoveryDialog.OnRecoveredListener listener

    ) {
        this.dialog = dialog;
        this.activity = activity;
        this.answerField = answerField;
        this.answerLayout = answerLayout;
        this.prefs = prefs;
        this.listener = listener;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Setting the listener on the button itself replaces the dialog's own handling, which
        // would dismiss on every press.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                final String answer = FormValidator.requireText(
                    activity, answerField, answerLayout,
                    R.string.pinLockPasswordRecoveryDialogNoAnswerErrorMsg);

                // A null result means no usable answer; the dialog stays open.
                if (answer == null) {
                    return;
                }

                // Same store and key that RecoveryQuestionDialogListener writes through
                // PinLockPrefs.
                final String expectedAnswer = prefs.store.getString("pinLockRecoveryQuestionAnswer", "");
                if (!AppLockManager.matches(expectedAnswer, answer)) {
                    // The error sits on the layout and the dialog stays open for another try.
                    answerLayout.setError(activity.getString(
                        R.string.pinLockPasswordRecoveryDialogBadAnswerErrorMsg));
                    return;
                }
                // An answer kept in plain text by an earlier version is stored hashed once it matches.
                if (!AppLockManager.isHashed(expectedAnswer)) {
                    prefs.store.putString("pinLockRecoveryQuestionAnswer", AppLockManager.hash(answer));
                }

                listener.onRecovered();
                dialogInterface.dismiss();
            }
        });
    }

}
