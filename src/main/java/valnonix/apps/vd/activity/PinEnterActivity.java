/*
 * Opens the shared pin-lock screen for this app and adds the app's handling for a forgotten PIN
 * and for a missing lock. The three public factories differ only in the int they store under the
 * "type" extra: 0, 2 or 4. When recovery succeeds after a forgotten PIN, the screen is opened
 * again through createIntent.
 */
package valnonix.apps.vd.activity;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import valnonix.apps.libcommon.dialog.ActivityAlertBuilder;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.libcommon.pinlock.activity.PinLockActivity;
import valnonix.apps.libcommon.pinlock.dialog.PasswordRecoveryDialogListener;
import valnonix.apps.libcommon.pinlock.dialog.PinLockPrefs;
import valnonix.apps.libcommon.pinlock.dialog.RecoveryDialog;
import valnonix.apps.vd.R;
import valnonix.apps.vd.pinlock.PinLockController;

public class PinEnterActivity extends PinLockActivity
{

	public static Intent createIntent(Context context)
	{
		return createIntentForType(context, 0);
	}

	public static Intent createChangePinIntent(Context context)
	{
		return createIntentForType(context, 2);
	}

	public static Intent createRecoveryIntent(Context context)
	{
		return createIntentForType(context, 4);
	}

	private static Intent createIntentForType(Context context, int type)
	{
		Intent intent = new Intent(context, PinEnterActivity.class);
		intent.putExtra("type", type);
		return intent;
	}

	/**
	 * With a stored recovery question, this builds the recovery dialog from the library layout,
	 * shows the saved question and hands the dialog, the answer field, the prefs and the callback
	 * to PasswordRecoveryDialogListener. Without a stored question it only shows a toast.
	 */
	@Override
	public final void onForgotPin()
	{
		PinLockPrefs setup = new PinLockPrefs(this);

		if (setup.store.contains("pinLockSelectedRecoveryQuestion")) //if password recovery was setup
		{
			RecoveryDialog.OnRecoveredListener listener = new RecoveryDialog.OnRecoveredListener()
			{
				@Override
				public final void onRecovered()
				{
					Context context = PinEnterActivity.this;

					// The return value is unused; only the static isInitialized check that follows
					// decides whether the entry screen is reopened.
					PinLockManager.getInstance();

					if (PinLockManager.isInitialized())
					{
						Intent intent = PinEnterActivity.createIntent(context);
						context.startActivity(intent);
					}
				}
			};

			ActivityAlertBuilder builder = new ActivityAlertBuilder(this);

			PinLockPrefs pinSetup = new PinLockPrefs(this);

			LayoutInflater inflater = LayoutInflater.from(this);

			View v = inflater.inflate(valnonix.apps.libcommon.R.layout.pin_lock_dialog_password_recovery, null);

			TextInputLayout answerInputLayout = v.findViewById(valnonix.apps.libcommon.R.id.answerInputLayout);
			EditText answer = v.findViewById(valnonix.apps.libcommon.R.id.answer);
			TextView question = v.findViewById(valnonix.apps.libcommon.R.id.question);

			// The stored value is used as an index into the pinLockRecoveryQuestions array, so it
			// must stay within that array's bounds.
			int order =
				pinSetup.store.getInt("pinLockSelectedRecoveryQuestion", "0");

			String[] questions =
				pinSetup.context.getResources().getStringArray(valnonix.apps.libcommon.R.array.pinLockRecoveryQuestions);

			question.setText(questions[order]);

			builder.setTitle(valnonix.apps.libcommon.R.string.pinLockPasswordRecoveryDialogTitle);
			builder.hideKeyboardOnDismiss = true;
			builder.setView(v);
			// Both buttons get no-op listeners, so nothing here reacts to a press; everything that
			// handles the answer goes to the show listener instead.
			builder.setPositiveButton(valnonix.apps.libcommon.R.string.pinLockPasswordRecoveryDialogPositiveButton, new Dialogs.NoOpClickListener());
			builder.setNegativeButton(valnonix.apps.libcommon.R.string.pinLockPasswordRecoveryDialogNegativeButton, new Dialogs.NoOpClickListener());

			final AlertDialog dialog = builder.create();

			dialog.setOnShowListener(new PasswordRecoveryDialogListener(dialog, this, answer, answerInputLayout, pinSetup, listener));

			dialog.show();
		} else
		{
			Toast.makeText(this, R.string.pinLockPasswordRecoveryNoQuestionSetErrorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Delegates to PinLockController to initialize the pin lock.
	 */
	@Override
	protected final void onLockMissing()
	{
		PinLockController.initializePinLock();
	}

}
