/*
 * Adapter listing the stored filter subscriptions for AdBlockSettingsForFiltersActivity. Each
 * row's remove button carries its entry as a view tag. One shared RemoveClickListener reads the
 * tag back, confirms when needed, queues the entry and rebuilds the visible list from storage
 * minus the queued entries. The activity reads the queued entries when it stops.
 */
package valnonix.apps.libcommon.adblock.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.adblock.config.AdBlockConfig;
import valnonix.apps.libcommon.adblock.storage.AdblockEntry;
import valnonix.apps.libcommon.dialog.Dialogs;

/**
 * Removals stay pending in removedFilters until the activity saves them in
 * onStop; until then they are only hidden from the list.
 */
public final class FilterListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Package-private so the activity can read it in onStop. It must be declared before filters,
     * because the initializer of filters calls loadFilters, which reads this list.
     */
    List<AdblockEntry> removedFilters = new ArrayList();
    private List<AdblockEntry> filters = loadFilters();
    private RemoveClickListener removeListener = new RemoveClickListener();

    static final class FilterViewHolder {
        public TextView attribution;
        public TextView name;
        public ImageButton removeButton;

        private FilterViewHolder() {
        }
    }

    final class RemoveClickListener implements View.OnClickListener {
        private RemoveClickListener() {
        }

        public final void onClick(View view) {
            final AdblockEntry filter = (AdblockEntry) view.getTag();
            // The built-in EasyList is recognised by row id 0 together with that exact name. Only
            // that list asks for confirmation, and it is queued only when the dialog's listener
            // runs.
            boolean equals = filter.rowId == 0 && filter.name.equals("EasyList");
            if (equals) {
                Dialogs.createYesNoDialog(FilterListAdapter.this.activity, R.string.adBlockFilterListManageEasyListRemoveDialogTitle, R.string.adBlockFilterListManageEasyListRemoveDialogSummary,
                        R.string.removeButton, R.string.cancelButton, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                RemoveClickListener.this.removeFilter(filter);
                            }
                        }).show();
            } else {
                removeFilter(filter);
            }
        }

        final void removeFilter(AdblockEntry adblockEntry) {
            FilterListAdapter.this.removedFilters.add(adblockEntry);
            // Rebuilding from storage, instead of deleting one item from filters, keeps storage
            // order and hides every stored entry that matches a queued one.
            FilterListAdapter.this.filters = FilterListAdapter.this.loadFilters();
            FilterListAdapter.this.notifyDataSetChanged();
        }
    }

    public FilterListAdapter(Activity activity) {
        this.activity = activity;
    }

    private AdblockEntry getFilter(int i) {
        return this.filters.get(i);
    }

    private List<AdblockEntry> loadFilters() {
        // Rereads all subscriptions each time and drops queued ones through List.contains, which
        // compares with AdblockEntry.equals.
        List arrayList = new ArrayList(16);
        for (AdblockEntry adblockEntry : AdBlockConfig.getSubscriptionStorage().getSubscriptions()) {
            if (!this.removedFilters.contains(adblockEntry)) {
                arrayList.add(adblockEntry);
            }
        }
        return arrayList;
    }

    public final long getItemId(int position) {
        // Ids are positions, so they shift after a removal and are not stable.
        return position;
    }

    public final Object getItem(int i) {
        return getFilter(i);
    }

    public final int getCount() {
        return this.filters.size();
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        boolean hasLabel = true;
        // A row is inflated only when no recycled view is given. The holder and the shared
        // listener are attached once per inflated row; each bind updates only the texts and the
        // tag.
        if (view == null) {
            view = LayoutInflater.from(this.activity).inflate(R.layout.adblock_settings_for_filters_item, null);
            FilterViewHolder filterViewHolder = new FilterViewHolder();
            filterViewHolder.name = (TextView) view.findViewById(R.id.filterName);
            filterViewHolder.attribution = (TextView) view.findViewById(R.id.filterAttribution);
            filterViewHolder.removeButton = (ImageButton) view.findViewById(R.id.removeButton);
            filterViewHolder.removeButton.setOnClickListener(this.removeListener);
            view.setTag(filterViewHolder);
        }
        AdblockEntry filter = getFilter(i);
        FilterViewHolder filterViewHolder2 = (FilterViewHolder) view.getTag();
        filterViewHolder2.name.setText(filter.name);
        // The attribution shows the label, or the source when the label is null or empty.
        if (filter.label == null || filter.label.isEmpty()) {
            hasLabel = false;
        }
        TextView textView = filterViewHolder2.attribution;
        textView.setText(hasLabel ? filter.label : filter.source);
        // The tag is reset on every bind, so a recycled row's button always removes the entry the
        // row currently shows.
        filterViewHolder2.removeButton.setTag(filter);
        return view;
    }
}
