/*
 * Shows the downloadable entries found for the current browser tab as a list with one header row
 * above them. Entries come from the TabManager when the adapter is built and again on each
 * refresh(), and are reordered so recommended ones come first. The header at position 0 shows the
 * current tab's title and host. Each later position maps to the entry one index lower, drawn with
 * its name, a size or playlist note, a recommended label and an icon chosen by file extension.
 * Clicking a row hands the entry to DownloadActions and then dismisses the sheet through the
 * listener.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.format.SizeFormatter;
import valnonix.apps.libcommon.files.FileTypes;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadActions;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadEntry;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.download.DownloadSheet;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public final class DownloadListAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Entries in display order; adapter position p shows items.get(p - 1) because the header takes
     * position 0.
     */
    private List<DownloadEntry> items;
    private MasterActivity activity;
    /**
     * Its dismiss() is called after every click on a download row.
     */
    private DownloadSheet.Dismissible listener;
    private TabManager tabManager;

    public DownloadListAdapter(MasterActivity activity, TabManager tabManager,
            DownloadSheet.Dismissible listener) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.listener = listener;
        // Must run after tabManager is assigned above, since loadItems reads entries from it.
        this.items = loadItems();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        // Type 1 is what getItemViewType returns for every position after the header; any other
        // type gets the header layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.browser_vc_download_list_item, parent, false);
            return new DownloadItemViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.browser_vc_download_list_header, parent, false);
        return new DownloadHeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            // Position 0 is the header
            DownloadEntry download = items.get(position - 1);
            DownloadItemViewHolder viewHolder = (DownloadItemViewHolder) holder;
            viewHolder.download = download;
            viewHolder.nameView.setText(download.fileName);
            String info;
            // The playlist check comes first, so a playlist shows the M3U8 text whatever its size
            // field holds.
            if (download.isPlaylist()) {
                info = activity
                        .getString(R.string.browserViewContainerDownloadsM3U8File);
            } else if (download.size <= 0) {
                info = activity
                        .getString(R.string.browserViewContainerDownloadsUnknownSize);
            } else {
                // The text is the localized "size" label, a space, then the formatted value, for
                // example "<label> <formatted size>".
                String size = SizeFormatter.formatSizeWithUnit(download.size);
                info = String.format("%s %s",
                        activity.getString(R.string.browserViewContainerDownloadsSize),
                        size);
            }
            viewHolder.infoView.setText(info);
            String recommend = download.recommended ? activity
                    .getString(R.string.browserViewContainerDownloadsRecommended)
                    : "";
            viewHolder.recommendedView.setText(recommend);

            ImageView iconView = viewHolder.typeIcon;
            // Written with its full name because the imported UrlUtils is the libcommon class used
            // below for the header's host.
            String url = valnonix.apps.vd.util.UrlUtils.getExtension(download.url);
            int iconRes;
            // An empty extension skips the category lookup and falls back to the text icon, as
            // does any category other than video, audio or image.
            if (!url.isEmpty()) {
                switch (FileTypes.categoryOf(url)) {
                case VIDEO:
                    iconRes = R.drawable.ic_filetype_video_with_bg;
                    break;
                case AUDIO:
                    iconRes = R.drawable.ic_filetype_audio_with_bg;
                    break;
                case IMAGE:
                    iconRes = R.drawable.ic_filetype_image_with_bg;
                    break;
                default:
                    iconRes = R.drawable.ic_filetype_text_with_bg;
                    break;
                }
            } else {
                iconRes = R.drawable.ic_filetype_text_with_bg;
            }
            iconView.setImageResource(iconRes);

            // The click listener reads the entry back from this tag, so the tag must be set on
            // every bind.
            viewHolder.itemView.setTag(download);
        } else {
            DownloadHeaderViewHolder viewHolder = (DownloadHeaderViewHolder) holder;
            // The title is read only when tabs exist; an empty title leaves just the host,
            // otherwise the header reads "title - host".
            String name = tabManager.hasTabs() ? tabManager.getCurrentTab().getTitle() : "";
            String url = UrlUtils.getHost(tabManager.getCurrentUrl());
            viewHolder.textView
                    .setText(!name.isEmpty() ? name + " - " + url : url);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, which is always present: 3 entries give 4 rows, and an
        // empty list still shows the header.
        return items.size() + 1;
    }

    /**
     * Re-reads the entries from the TabManager and redraws every row, header included.
     */
    public void refresh() {
        items = loadItems();
        notifyDataSetChanged();
    }

    // Recommended downloads come first, followed by the remaining ones
    private List<DownloadEntry> loadItems() {
        // Two passes over the same list keep each group in its original relative order; an entry
        // is kept only if one of the two checks accepts it.
        List<DownloadEntry> list = tabManager.getDownloadEntries();
        List<DownloadEntry> result = new ArrayList<DownloadEntry>(list.size());
        for (DownloadEntry entry : list) {
            if (entry.recommended)
                result.add(entry);
        }
        for (DownloadEntry entry : list) {
            if (entry.isUnrecommended())
                result.add(entry);
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the header and type 1 a download row; onCreateViewHolder and
        // onBindViewHolder both branch on these values.
        return position == 0 ? 0 : 1;
    }

    protected static abstract class DownloadBaseViewHolder extends
            RecyclerView.ViewHolder {
        /**
         * Hides the inherited itemView field; the constructor sets it to the same view that the
         * superclass holds.
         */
        public View itemView;

        public DownloadBaseViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    static final class DownloadHeaderViewHolder extends DownloadBaseViewHolder {
        public TextView textView;

        public DownloadHeaderViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView;
        }
    }

    /**
     * An inner class, because the click listener it creates uses the adapter's activity and
     * listener fields.
     */
    final class DownloadItemViewHolder extends DownloadBaseViewHolder {
        public TextView nameView;
        public TextView infoView;
        public TextView recommendedView;
        public ImageView typeIcon;
        public DownloadEntry download;

        public DownloadItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new DownloadClickListener());
            this.nameView = (TextView) itemView.findViewById(R.id.downloadName);
            this.infoView = (TextView) itemView.findViewById(R.id.downloadInfo);
            this.recommendedView = (TextView) itemView
                    .findViewById(R.id.downloadRecommended);
            this.typeIcon = (ImageView) itemView
                    .findViewById(R.id.downloadTypeIcon);
        }
    }

    final class DownloadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Uses the entry stored on the row by onBindViewHolder, not the holder's download
            // field.
            DownloadEntry entry = (DownloadEntry) view.getTag();
            new DownloadActions(activity).handle(entry);
            // The sheet is hidden once the entry's action has started.
            listener.dismiss();
        }

    }
}
