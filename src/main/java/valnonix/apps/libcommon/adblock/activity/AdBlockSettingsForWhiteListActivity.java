/*
 * Manages the white list of host names. The input field is prefilled with the host of the page URL
 * passed in. AddClickListener reduces the typed text to a bare host, stores it and reloads
 * WhiteListAdapter, which writes removals straight to storage. The adapter keeps the host list
 * from its creation, so onStop can compare that list with the current one and send a broadcast for
 * each host that was added or removed.
 */
package valnonix.apps.libcommon.adblock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.activity.ActivityHelper;
import valnonix.apps.libcommon.adblock.config.AdBlockConfig;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.collections.SetUtils;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.text.ErrorClearingWatcher;

public class AdBlockSettingsForWhiteListActivity extends AppCompatActivity {
    private WhiteListAdapter adapter;
    private TextInputLayout hostnameLayout;
    private TextView hostnameInput;

    final class AddClickListener implements View.OnClickListener {
        private AddClickListener() {
        }

        public final void onClick(View view) {
            // Reduces the input to a host. After UrlUtils removes the scheme and leading www,
            // everything from the first ':' (a port) is cut, then everything from the first '/' (a
            // path). For example, "example.com:8080/a/b" becomes "example.com".
            String stripSchemeAndWww = UrlUtils.stripSchemeAndWww(AdBlockSettingsForWhiteListActivity.this.hostnameInput.getText().toString());
            int indexOf = stripSchemeAndWww.indexOf(':');
            if (indexOf != -1) {
                stripSchemeAndWww = stripSchemeAndWww.substring(0, indexOf);
            }
            indexOf = stripSchemeAndWww.indexOf('/');
            if (indexOf != -1) {
                stripSchemeAndWww = stripSchemeAndWww.substring(0, indexOf);
            }
            // A host is accepted only if it contains a dot and neither starts nor ends with one.
            // "localhost", ".com", "example." and empty input are all rejected.
            Object obj = (stripSchemeAndWww.startsWith(".") || stripSchemeAndWww.endsWith(".") || !stripSchemeAndWww.contains(".")) ? null : 1;
            if (obj != null) {
                AdBlockSettingsForWhiteListActivity.this.hostnameInput.setText("");
                AdBlockConfig.getWhitelistStorage().addHost(stripSchemeAndWww);
                // Reloading puts the new host into currentHosts, so onStop will report it.
                AdBlockSettingsForWhiteListActivity.this.adapter.reload();
                return;
            }
            // Invalid text is left in the field so it can be corrected.
            hostnameLayout.setError(getString(R.string.adBlockWhiteInvalidHostNameMessage));
        }
    }

    public static Intent createIntent(Context context, String str) {
        Intent intent = new Intent(context, AdBlockSettingsForWhiteListActivity.class);
        intent.putExtras(CurrentPageArgs.create(str));
        return intent;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivityHelper.setupContentView(this, R.layout.adblock_settings_for_whitelist_activity);
        this.hostnameLayout = (TextInputLayout) findViewById(R.id.hostnameEditInputLayout);
        this.hostnameInput = (TextView) this.hostnameLayout.findViewById(R.id.hostnameEdit);
        this.hostnameInput.setText(UrlUtils.getHost(CurrentPageArgs.getPageUrl(getIntent().getExtras())));
        this.hostnameInput.addTextChangedListener(new ErrorClearingWatcher(this.hostnameLayout));
        findViewById(R.id.addButton).setOnClickListener(new AddClickListener());
        this.adapter = new WhiteListAdapter(LayoutInflater.from(this));
        ListView listView = (ListView) findViewById(R.id.hostList);
        listView.setAdapter(this.adapter);
        listView.setEmptyView(findViewById(R.id.hostListEmptyView));
    }

    public void onStop() {
        super.onStop();
        WhiteListAdapter whiteListAdapter = this.adapter;
        // Takes the symmetric difference of the list at creation and the list now. Hosts only in
        // the original were removed; hosts only in the current list were added. For example,
        // original {a.com, b.com} and current {b.com, c.com} give {a.com, c.com}, so two
        // broadcasts are sent.
        Set hashSet = new HashSet(whiteListAdapter.originalHosts);
        Set hashSet2 = new HashSet(whiteListAdapter.currentHosts);
        Set difference = SetUtils.difference(hashSet, hashSet2);
        Set difference2 = SetUtils.difference(hashSet2, hashSet);
        Set copy = SetUtils.copy(difference);
        copy.addAll(difference2);
        // Each changed host gets its own broadcast carrying its name. A host added and removed
        // again during the same visit is in neither list and is not announced.
        for (String str : new ArrayList<String>(copy)) {
            Intent intent = new Intent("ADBLOCK_WHITE_LIST_MODIFIED_MSG");
            intent.putExtra("ADBLOCK_WHITE_LIST_MODIFIED_MSG_HOSTNAME_PARAM", str);
            AppGlobals.application.sendBroadcast(intent);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handleHomeOption = ActivityHelper.handleHomeOption(this, menuItem);
        return handleHomeOption ? handleHomeOption : super.onOptionsItemSelected(menuItem);
    }
}
