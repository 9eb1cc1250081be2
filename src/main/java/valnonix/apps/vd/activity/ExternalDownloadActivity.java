/*
 * Receives a shared plain-text intent or a view intent that carries a URI, pulls a URL out of it
 * and opens the add-download dialog for that URL. Any other intent ends the activity at once.
 * IncomingIntentChecker wraps the incoming intent and decides which of the two kinds it is.
 * FinishOnCloseAction closes the activity when the dialog is cancelled.
 */
package valnonix.apps.vd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.vd.dialog.AddDownloadDialog;

public class ExternalDownloadActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		IncomingIntentChecker checker = new IncomingIntentChecker(getIntent());

		if (checker.isSendTextIntent() || checker.isViewIntent())
		{
			String url;

			// Same checks as above, so the exception branch is unreachable.
			if (checker.isSendTextIntent())
				url = checker.intent.getStringExtra(Intent.EXTRA_TEXT);
			else if (checker.isViewIntent())
				url = checker.intent.getData().toString();
			else
				throw new IncomingIntentChecker.InvalidIntentException();

			// The callback ties the activity to the dialog, so cancelling the dialog also finishes
			// this screen.
			AddDownloadDialog.createDialogWithCallback(this, url, new FinishOnCloseAction()).show();
		} else
			finish();
	}

	final class FinishOnCloseAction extends Dialogs.DefaultDialogCallbacks
	{
		@Override
		public final void onCancel()
		{
			finish();
		}
	}

	static final class IncomingIntentChecker
	{
		Intent intent;

		public IncomingIntentChecker(Intent intent)
		{
			this.intent = intent;
		}

		public final static class InvalidIntentException extends RuntimeException
		{
		}

		/**
		 * A send intent counts only when its action is ACTION_SEND, its type is exactly text/plain
		 * and it carries extras; the EXTRA_TEXT value itself is not checked, so the URL read from
		 * it can still be null.
		 */
		final boolean isSendTextIntent()
		{
			String action = intent.getAction();
			String type = intent.getType();

			if (action != null)
				if (intent.getAction().equals(Intent.ACTION_SEND))
					if (type != null)
						if (type.equals("text/plain"))
							if (intent.getExtras() != null)
								return true;

			return false;
		}

		final boolean isViewIntent()
		{
			return (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW))
					&& intent.getData() != null;
		}
	}
}
