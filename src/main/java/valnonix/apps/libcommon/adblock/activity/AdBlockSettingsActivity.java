/*
 * Runs the ad-block settings screen. The activity builds a preference fragment and passes it the
 * current page URL taken from its launching intent. The fragment's three click handlers start
 * manual list updates, open the white-list screen with that URL, or open filter management.
 * Changes to the ad-block and miner-block switches start list downloads when a feature is turned
 * on without a loaded engine, and turning miner blocking off can show a warning. The preference
 * listener is registered in onCreate and removed in onDestroy, so changes are only seen while the
 * activity exists.
 */
package valnonix.apps.libcommon.adblock.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import android.widget.Toast;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.activity.ActivityHelper;
import valnonix.apps.libcommon.adblock.AdBlockManager;
import valnonix.apps.libcommon.adblock.MinerBlockManager;
import valnonix.apps.libcommon.adblock.MinerBlockPrefs;
import valnonix.apps.libcommon.adblock.filter.FilterListUpdater;
import valnonix.apps.libcommon.adblock.filter.MinerListUpdater;
import valnonix.apps.libcommon.adblock.dialog.MinerBlockDialogState;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.net.NetworkChecker;

public class AdBlockSettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public final void onCreatePreferences(Bundle bundle, String str) {
            addPreferencesFromResource(R.xml.settings_adblock);

            findPreference("adBlockFilterListUpdate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public final boolean onPreferenceClick(Preference preference) {

                    // Quick check for an active network connection
                    if (! new NetworkChecker(AppGlobals.application).isConnected()) {
                        Toast.makeText(getActivity(), R.string.adBlockFilterListManualUpdateNoConnectionMsg, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Schedule a filter list update when ad blocking is on
                    if (new AdBlockManager().policy.isEnabled()) {
                        FilterListUpdater.startScheduledUpdates();
                    }

                    // Schedule a miner list update when miner blocking is on
                    if (new MinerBlockManager().minerPolicy.isEnabled()) {
                        MinerListUpdater.downloadMinerList();
                    }

                    Toast.makeText(getActivity(), R.string.adBlockFilterListManualUpdateScheduledUpdateMsg, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            findPreference("adBlockWhiteList").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public final boolean onPreferenceClick(Preference preference) {
                    Context context = getActivity();
                    // onCreate put the page URL into this fragment's arguments, and getPageUrl
                    // returns an empty string when it is absent, so the white-list screen never
                    // receives a null URL.
                    context.startActivity(AdBlockSettingsForWhiteListActivity.createIntent(context, CurrentPageArgs.getPageUrl(getArguments())));
                    return true;
                }
            });

            findPreference("adBlockFilterListManage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public final boolean onPreferenceClick(Preference preference) {
                    Context context = getActivity();
                    context.startActivity(AdBlockSettingsForFiltersActivity.createIntent(context));
                    return true;
                }
            });
        }
    }

    /**
     * Builds the launch intent with the page URL in its extras; onCreate reads it back through
     * CurrentPageArgs.
     */
    public static Intent createIntent(Context context, String str) {
        Intent putExtras = new Intent(context, AdBlockSettingsActivity.class);
        putExtras.putExtras(CurrentPageArgs.create(str));
        return putExtras;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int i = R.layout.settings_activity;
        PreferenceFragmentCompat preferenceFragmentCompat = new SettingsFragment();
        // Rewraps the URL instead of handing over the whole extras bundle, so the fragment
        // receives only the page URL, which defaults to an empty string.
        preferenceFragmentCompat.setArguments(CurrentPageArgs.create(CurrentPageArgs.getPageUrl(getIntent().getExtras())));
        ActivityHelper.setSettingsFragment(this, i, preferenceFragmentCompat);
        // Paired with the unregister call in onDestroy; without it the activity would stay
        // registered after it is gone.
        AppGlobals.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void onDestroy() {
        super.onDestroy();
        AppGlobals.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return ActivityHelper.handleHomeOption(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    public void onSharedPreferenceChanged(SharedPreferences preferences, String str) {
        if (str.equals("adBlockEnable")) {
            AdBlockManager adBlockManager = new AdBlockManager();
            // A full update runs only when the switch ends up on and the engine has no list
            // loaded. Turning the switch off, or on while a list is already loaded, does nothing
            // here.
            if (adBlockManager.policy.isEnabled() && !adBlockManager.adblockEngine.isLoaded()) {
                Logger.log(AdBlockManager.TAG);
                FilterListUpdater.startFullUpdate();
            }
        } else if (str.equals("minerBlockEnable")) {
            MinerBlockManager minerBlockManager = new MinerBlockManager();
            if (minerBlockManager.minerPolicy.isEnabled() && !minerBlockManager.fallbackEngine.isLoaded()) {
                Logger.log(MinerBlockManager.TAG);
                MinerListUpdater.refreshMinerList();
            }
            // The dialog needs a live activity. isFinishing covers teardown, and isDestroyed
            // exists only from API 17, so older devices skip that check. The warning appears only
            // when miner blocking is now off and it has not been marked as shown.
            if (!isFinishing() && (Build.VERSION.SDK_INT < 17 || !isDestroyed()) && !MinerBlockPrefs.isMinerBlockEnabled() && !MinerBlockDialogState.isMinerBlockDisableDialogShown()) {
                Dialogs.createOkDialog(this, R.string.minerBlockDisableWarningDialogTitle, R.string.minerBlockDisableWarningDialogSummary, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is set inside the button listener rather than when the dialog
                        // opens, so the warning only counts as shown once that listener runs.
                        MinerBlockDialogState.markMinerBlockDisableDialogShown();
                    }
                }).show();
            }
        }
    }
}
