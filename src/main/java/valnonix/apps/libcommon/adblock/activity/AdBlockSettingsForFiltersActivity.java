/*
 * Lists the subscribed filter lists through FilterListAdapter and shows an empty-state view when
 * none remain. Removals made in the list are only collected by the adapter. onStop hands all
 * collected entries to AdBlockManager in one call, so nothing is deleted from storage while the
 * screen is open.
 */
package valnonix.apps.libcommon.adblock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.List;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.activity.ActivityHelper;
import valnonix.apps.libcommon.adblock.AdBlockManager;
import valnonix.apps.libcommon.adblock.storage.AdblockEntry;

public class AdBlockSettingsForFiltersActivity extends AppCompatActivity {
    private FilterListAdapter adapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, AdBlockSettingsForFiltersActivity.class);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivityHelper.setupContentView(this, R.layout.adblock_settings_for_filters_activity);
        this.adapter = new FilterListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.activeFilterList);
        listView.setAdapter(this.adapter);
        // The ListView switches to this placeholder whenever the adapter's count is zero, for
        // example after the last list is removed.
        listView.setEmptyView(findViewById(R.id.activeFilterListEmptyView));
    }

    public void onStop() {
        super.onStop();
        List<AdblockEntry> list = this.adapter.removedFilters;
        // Skips the call when nothing was removed.
        if (list.size() > 0) {
            AdBlockManager.removeSubscriptions(list);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handleHomeOption = ActivityHelper.handleHomeOption(this, menuItem);
        return handleHomeOption ? handleHomeOption : super.onOptionsItemSelected(menuItem);
    }
}
