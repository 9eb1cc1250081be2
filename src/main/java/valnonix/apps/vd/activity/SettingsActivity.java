/*
 * Hosts the app's preference screens and turns preference changes into actions. SettingsFragment
 * inflates R.xml.settings either at the root or at a sub-screen key. onPreferenceStartScreen
 * pushes a new fragment onto the back stack for each nested screen. The activity listens on the
 * app's shared preferences and maps each changed key to an action: enabling or disabling the pin
 * lock, which encodes or decodes the download directory; resizing history; clearing saved tabs; or
 * notifying the download service. PIN setup and recovery-question setup report back through
 * onActivityResult under two request codes.
 */
package valnonix.apps.vd.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import valnonix.apps.libcommon.activity.ActivityHelper;
import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.consent.ConsentManager;
import valnonix.apps.libcommon.dialog.ActivityAlertBuilder;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.dialog.SdCardSelectDialog;
import valnonix.apps.libcommon.device.permission.PermissionRequester;
import valnonix.apps.libcommon.pinlock.DirectoryCoder;
import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.libcommon.pinlock.config.PinLockConfig;
import valnonix.apps.libcommon.pinlock.dialog.PinLockPrefs;
import valnonix.apps.libcommon.pinlock.dialog.RecoveryQuestionDialogListener;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.dialog.DownloadPathSelector;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.download.DownloadService;
import valnonix.apps.vd.pinlock.PinLockController;
import valnonix.apps.vd.pinlock.PinLockInitializer;
import valnonix.apps.vd.common.AppSettings;

public class SettingsActivity
	extends AppCompatActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener,
			   PreferenceFragmentCompat.OnPreferenceStartScreenCallback
{
	/**
	 * Request codes matched in onActivityResult; the recovery code is also used by the fragment,
	 * which starts the screen from this activity so the result comes back here.
	 */
	private static final int PIN_SETUP_REQUEST = 1001;
	private static final int PIN_PASSWORD_RECOVERY_SETUP_REQUEST = 1002;

	public static Intent createIntent(Context context)
	{
		return new Intent(context, SettingsActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActivityHelper.setSettingsFragment(this, R.layout.settings_activity, new SettingsFragment());

		//register this activity for change listening
		// Registered here and unregistered in onDestroy so the preferences keep no reference to a
		// destroyed activity.
		MyApplication.getPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		MyApplication.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Each nested screen gets a fresh SettingsFragment whose ARG_PREFERENCE_ROOT is that screen's
	 * key, so onCreatePreferences receives it as rootKey. The key also tags the fragment and names
	 * the back-stack entry, so Back returns to the parent screen. Returning true tells the library
	 * the event was handled.
	 */
	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref)
	{
		SettingsFragment fragment = new SettingsFragment();
		String key = pref.getKey();

		//set argument to move fragment to sub-screen
		Bundle args = fragment.getArguments();
		if (args == null)
		{
			args = new Bundle();
		}
		args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, key);
		fragment.setArguments(args);

		//put fragment in subpage
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(valnonix.apps.libcommon.R.id.settingsContentFrame, fragment, key);
		trans.addToBackStack(key);
		trans.commit();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home option is offered to the helper first; the superclass sees the item only when
		// the helper does not consume it.
		return
			ActivityHelper.handleHomeOption(this, item)
				||
				super.onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
	{
		// Dispatches on the changed key; keys not listed below are ignored.
		if (key.equals("pinLockEnable"))
		{
			// When the config reports the pin lock as available, the download directory is encoded if
			// the lock is enabled; otherwise the user must set a PIN first.
			if (PinLockConfig.isEnabled() == true)
			{
				PinLockController.enforcePinLock();

				// If the lock is already enabled, the directory is encoded at once. Otherwise,
				// when the manager exists but has no passcode, the PIN screen opens and encoding
				// waits for its result.
				if (PinLockController.isPinLockEnabled())
				{
					PinLockInitializer.encodeDownloadDirectory(this);
				} else
				{
					PinLockManager.getInstance();
					if (PinLockManager.isInitialized() == true)
					{
						if (PinLockManager.current.isPasscodeSet() == false)
						{
							Intent intent = PinEnterActivity.createIntent(this);
							// The result is handled under PIN_SETUP_REQUEST, which encodes the
							// download directory and may show the first-enable tip.
							startActivityForResult(intent, PIN_SETUP_REQUEST);
						}
					}
				}
			} else
			{
				//pin lock was turned off: release the lock and process the download directory
				PinLockManager.getInstance();
				// The current manager is disabled if present and then set to null in every case.
				if (PinLockManager.current != null)
					PinLockManager.current.disable();
				PinLockManager.current = null;

				// The coder only supplies its storage, path, recursion flag, context and listener.
				// A DecodeVisitor over the download root then runs as a CoderTask on
				// BackgroundExecutors.asyncTaskExecutor instead of the calling thread.
				DirectoryCoder coder = new DirectoryCoder(
					this,
					MyApplication.getInstance().getMediaStoreHelper(),
					AppSettings.getDownloadDirectoryRoot(),
					new DirectoryCoder.DefaultListener()
				);
				DirectoryCoder.DecodeVisitor handler =
					new DirectoryCoder.DecodeVisitor(coder.storage, coder.directoryPath, coder.recursive);
				new DirectoryCoder.CoderTask(coder.context, coder.directoryPath, handler, coder.listener)
					.executeOnExecutor(BackgroundExecutors.asyncTaskExecutor, new Void[0]);
			}
		} else if (key.equals("pinLockTimeout"))
		{
			PinLockManager.getInstance();
			// The new timeout reaches only an existing manager; the config value is widened to
			// long.
			if (PinLockManager.isInitialized())
				PinLockManager.current.setTimeout((long) PinLockConfig.getTimeoutMillis());
		} else if (key.equals("browserHistorySize"))
		{
			// The history store's maximum size follows the new setting at once.
			DaoFactory.getHistoryDao().setMaxSize(AppSettings.getHistorySize());
		} else if(key.equals("browserSaveTabs"))
		{
			// Turning tab saving off clears the stored tabs; turning it on does nothing here.
			if(AppSettings.isSaveTabs() == false)
				DaoFactory.getTabStore().clearTabs();
		} else if (key.equals("downloadBatteryThreshold"))
		{
			// Each download-related change becomes an explicit intent to DownloadService, with an
			// action that names the settings group that changed.
			DownloadController controller = new DownloadController();
			controller.startService(new Intent(DownloadActions.ACTION_DOWNLOAD_BATTERY_NEW_SETTINGS_IND, null, controller.context, DownloadService.class));
		} else if (key.equals("downloadInterface"))
		{
			DownloadController controller = new DownloadController();
			controller.startService(new Intent(DownloadActions.ACTION_DOWNLOAD_CONNECTIVITY_NEW_SETTINGS_IND, null, controller.context, DownloadService.class));
		} else if (key.equals("downloadShowProgressNotification") ||
				key.equals("downloadShowFinishNotification") ||
				key.equals("downloadVibrateOnFinish"))
		{
			DownloadController controller = new DownloadController();
			controller.startService(new Intent(DownloadActions.ACTION_DOWNLOAD_NOTIFICATIONS_NEW_SETTINGS_IND, null, controller.context, DownloadService.class));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any other request code, or any result other than RESULT_OK, is ignored.
		if (requestCode == PIN_SETUP_REQUEST && resultCode == Activity.RESULT_OK)
		{
			PinLockInitializer.encodeDownloadDirectory(this);

			PinLockPrefs setup = new PinLockPrefs(this);

			// The tip appears only once: the flag is written before the dialog shows, so later
			// successful setups skip it.
			if (setup.store.getBoolean("wasOnFirstEnableDialogShown", false) == false)
			{
				setup.store.putBoolean("wasOnFirstEnableDialogShown", true);

				Dialog infoDialog =
					Dialogs.createOneButtonDialog(
						this,
						valnonix.apps.libcommon.R.string.tipDialogTitle,
						valnonix.apps.libcommon.R.string.pinLockOnFirstEnableDialogSummary,
						valnonix.apps.libcommon.R.string.okButton,
						new Dialogs.NoOpClickListener()
					);

				infoDialog.show();
			}
		} else if (requestCode == PIN_PASSWORD_RECOVERY_SETUP_REQUEST && resultCode == Activity.RESULT_OK)
		{
			// After the recovery screen returns OK, a dialog offers the pinLockRecoveryQuestions
			// in a spinner plus an answer field. The buttons are no-ops, and the dialog, answer
			// field, its layout and the spinner all go to RecoveryQuestionDialogListener.
			ActivityAlertBuilder builder = new ActivityAlertBuilder(this);

			LayoutInflater inflater = LayoutInflater.from(this);

			View v = inflater.inflate(valnonix.apps.libcommon.R.layout.pin_lock_dialog_recovery_question_setup, null);

			TextInputLayout answerInputLayout = v.findViewById(valnonix.apps.libcommon.R.id.answerInputLayout);
			EditText answer = v.findViewById(valnonix.apps.libcommon.R.id.answer);

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this,
					valnonix.apps.libcommon.R.array.pinLockRecoveryQuestions,
					android.R.layout.simple_spinner_item
			);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			Spinner questions = v.findViewById(valnonix.apps.libcommon.R.id.questions);

			questions.setAdapter(adapter);

			builder.setTitle(valnonix.apps.libcommon.R.string.pinLockRecoveryQuestionDialogTitle);
			builder.hideKeyboardOnDismiss = true;
			builder.setView(v);
			builder.setPositiveButton(valnonix.apps.libcommon.R.string.pinLockRecoveryQuestionDialogPositiveButton, new Dialogs.NoOpClickListener());
			builder.setNegativeButton(valnonix.apps.libcommon.R.string.pinLockRecoveryQuestionDialogNegativeButton, new Dialogs.NoOpClickListener());

			final AlertDialog dialog = builder.create();

			dialog.setOnShowListener(new RecoveryQuestionDialogListener(dialog, this, answer, answerInputLayout, questions));

			dialog.show();
		}
	}

	/**
	 * Serves both the root screen and every nested screen; which preferences get click handlers
	 * depends on rootKey.
	 */
	public static final class SettingsFragment extends PreferenceFragmentCompat
	{
		/**
		 * Holds the selector from the most recent directory dialog so that a later
		 * storage-permission grant can be routed back to it.
		 */
		PreferenceSummaryUpdater pathSelector;
		/**
		 * Created in onAttach, which runs before onCreatePreferences, so the directory click
		 * handler can always pass it on.
		 */
		PermissionRequester permissionHelper;

		@Override
		public final void onAttach(Context context)
		{
			super.onAttach(context);

			this.permissionHelper = new PermissionRequester(context, this);
		}

		@Override
		public final void onCreatePreferences(Bundle bundle, String rootKey)
		{
			setPreferencesFromResource(R.xml.settings, rootKey);

			//preference changes are in SettingsActivity

			if (rootKey == null || rootKey.isEmpty()) //if user is at root settings
			{
				ConsentManager consentManager = new ConsentManager(getActivity());

				// Consent settings are removed when no consent exists; the null check covers a
				// settings XML without that entry.
				if (ConsentManager.hasConsent(consentManager.getConsentState()) == false)
				{
					//remove user consent settings if user hasn't a consent

					Preference prefUserConsent = findPreference("userConsentSettings");

					if (prefUserConsent != null)
						getPreferenceScreen().removePreference(prefUserConsent);
				}

				Preference pref = getPreferenceScreen().findPreference("downloadDirectoryRoot");

				// The summary shows the current download root; PreferenceSummaryUpdater updates it
				// when a new path is saved.
				pref.setSummary(AppSettings.getDownloadDirectoryRoot());

				pref.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener()
						{
							@Override
							public final boolean onPreferenceClick(Preference preference)
							{
								//go to dialog
								new DownloadController();

								// While downloads are running the root cannot change, so an error
								// dialog is shown instead of the selector.
								if (DownloadController.isRunning())
								{
									Dialog dialog = Dialogs.createOkDialog(
											preference.getContext(),
											valnonix.apps.libcommon.R.string.errorDialogTitle,
											R.string.cantChangeSdCardDialogSummary,
											new Dialogs.NoOpClickListener()
									);

									dialog.show();
								} else
								{
									// A new selector replaces the previous one on every click, so
									// a permission result reaches only the latest dialog.
									pathSelector = new PreferenceSummaryUpdater(preference, permissionHelper);

									SdCardSelectDialog dialog = new SdCardSelectDialog(
											getActivity(),
											MyApplication.getInstance().getMediaStoreHelper(),
											pathSelector
									);

									dialog.show();
								}

								return true;
							}
						}
				);
				// The root screen returns here, so the switch below handles only sub-screens.
				return; //everything is done, exit method
			}

			switch (rootKey)
			{
				case "pinLockSettings":
				{
					// findPreference results are used without null checks, so both keys must exist
					// under this screen in R.xml.settings.
					getPreferenceScreen().findPreference("pinLockChangePin").setOnPreferenceClickListener(
							new Preference.OnPreferenceClickListener()
							{
								@Override
								public final boolean onPreferenceClick(Preference preference)
								{
									Context context = getActivity();
									Intent intent = PinEnterActivity.createChangePinIntent(context);
									context.startActivity(intent);
									return true;
								}
							}
					);

					getPreferenceScreen().findPreference("pinLockRecoveryQuestion").setOnPreferenceClickListener(
							new Preference.OnPreferenceClickListener()
							{
								@Override
								public final boolean onPreferenceClick(Preference preference)
								{
									Activity activity = getActivity();

									PinLockManager.getInstance();

									if (PinLockManager.isInitialized())
									{
										Intent intent = PinEnterActivity.createRecoveryIntent(activity);
										// Started from the host activity, not the fragment, so the
										// result arrives in SettingsActivity.onActivityResult;
										// nothing starts while the manager is not initialized.
										activity.startActivityForResult(intent, PIN_PASSWORD_RECOVERY_SETUP_REQUEST);
									}

									return true;
								}
							}
					);
					break;
				}

				// No handlers are attached for this screen.
				case "downloadNotificationSettings":
				{
					break;
				}
			}
		}

		@Override
		public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			// Once storage permission is granted, the pending selector's onCancel is called; with
			// no selector open, the grant is ignored.
			if (PermissionRequester.isStorageRequest(requestCode) && PermissionRequester.isGranted(grantResults))
			{
				if (pathSelector != null)
					pathSelector.onCancel();
			}
		}
	}

	/**
	 * Path selector for the directory preference: a saved path becomes the preference's summary,
	 * and the preference's context is used as the selector's context.
	 */
	static final class PreferenceSummaryUpdater extends DownloadPathSelector
	{
		private Preference preference;

		public PreferenceSummaryUpdater(Preference preference, PermissionRequester permissionHelper)
		{
			super(permissionHelper);

			this.preference = preference;
		}

		@Override
		protected final void onPathSaved(String path)
		{
			preference.setSummary(path);
		}

		@Override
		protected final Context getContext()
		{
			return preference.getContext();
		}
	}
}
