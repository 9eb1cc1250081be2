/*
 * Adapter showing the white-listed hosts for AdBlockSettingsForWhiteListActivity. Unlike filter
 * removal, tapping a row's remove button deletes the host from storage at once and reloads the
 * list. originalHosts is loaded once in the constructor and never replaced, while reload replaces
 * currentHosts with a fresh read, so the activity can compare the two when it stops.
 */
package valnonix.apps.libcommon.adblock.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.adblock.config.AdBlockConfig;

public final class WhiteListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    List<String> originalHosts;
    private RemoveHostListener removeListener = new RemoveHostListener();
    List<String> currentHosts;

    static final class HostViewHolder {
        public TextView hostname;
        public ImageButton removeButton;

        private HostViewHolder() {
        }
    }

    final class RemoveHostListener implements View.OnClickListener {
        private RemoveHostListener() {
        }

        public final void onClick(View view) {
            // getView sets the host string as the button's tag.
            String str = (String) view.getTag();
            AdBlockConfig.getWhitelistStorage().removeHost(str);
            WhiteListAdapter.this.reload();
        }
    }

    public WhiteListAdapter(LayoutInflater layoutInflater) {
        this.inflater = layoutInflater;
        this.originalHosts = loadHosts();
        // Both fields start as the same list. They diverge at the first reload, which assigns a
        // new list to currentHosts only.
        this.currentHosts = this.originalHosts;
    }

    private String getHost(int i) {
        return this.currentHosts.get(i);
    }

    public final void reload() {
        this.currentHosts = loadHosts();
        notifyDataSetChanged();
    }

    private static List<String> loadHosts() {
        return AdBlockConfig.getWhitelistStorage().getHosts();
    }

    public final long getItemId(int position) {
        return position;
    }

    public final Object getItem(int i) {
        return getHost(i);
    }

    public final int getCount() {
        return this.currentHosts.size();
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        // The holder and the shared listener are set up once per inflated row. Each bind updates
        // only the host text and the tag that RemoveHostListener reads.
        if (view == null) {
            view = this.inflater.inflate(R.layout.adblock_settings_for_whitelist_item, null);
            HostViewHolder hostViewHolder = new HostViewHolder();
            hostViewHolder.hostname = (TextView) view.findViewById(R.id.hostname);
            hostViewHolder.removeButton = (ImageButton) view.findViewById(R.id.removeButton);
            hostViewHolder.removeButton.setOnClickListener(this.removeListener);
            view.setTag(hostViewHolder);
        }
        String host = getHost(i);
        HostViewHolder hostViewHolder2 = (HostViewHolder) view.getTag();
        hostViewHolder2.hostname.setText(host);
        hostViewHolder2.removeButton.setTag(host);
        return view;
    }
}
