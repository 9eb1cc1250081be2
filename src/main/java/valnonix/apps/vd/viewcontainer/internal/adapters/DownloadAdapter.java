/*
 * Lists the stored downloads, sorted by key, in a RecyclerView, with ad rows mixed in by an
 * AdSequence built over the download list. Positions, the item count and view types all come from
 * that sequence, so a position is turned into a download through groupedItems and never by
 * indexing downloads directly. bindDownload fills each download row from its DownloadItem. The
 * row's more-actions button opens a popup that sends restart, pause, resume or remove requests by
 * id to the download service through DownloadController. Bound download holders are kept by id,
 * and ad holders in a set, in public collections.
 */
package valnonix.apps.vd.viewcontainer.internal.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valnonix.apps.libcommon.adapter.interleave.AdSequence;
import valnonix.apps.libcommon.adapter.interleave.IndexedSource;
import valnonix.apps.libcommon.adapter.interleave.InterleaveFactory;
import valnonix.apps.libcommon.ads.chain.Step;
import valnonix.apps.libcommon.math.MathUtils;
import valnonix.apps.libcommon.popup.ActionPopup;
import valnonix.apps.vd.R;
import valnonix.apps.vd.ads.DownloadNativeBannerAds;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.dm.download.progress.DownloadProgress;
import valnonix.apps.vd.dm.download.DownloadItem;
import valnonix.apps.vd.util.DownloadTexts;

public final class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The AdSequence reads this field through its IndexedSource on every call, so assigning a new
     * list changes what the sequence sees at once. The RecyclerView still has to be notified.
     */
    public List<DownloadItem> downloads;
    /**
     * Maps a download id to the holder last bound for it. The shown code never clears it, so a
     * recycled holder can stay in the map under an earlier id.
     */
    public Map<Long, DownloadHolder> holdersById = new HashMap<>(8);
    public Set<AdHolder> adHolders = new HashSet<>(4);

    // Interleaves ad slots into the download list
    private AdSequence groupedItems = InterleaveFactory.create(5, 7, 9, new IndexedSource() {
        @Override
        public final Object get(int index) {
            return DownloadAdapter.this.downloads.get(index);
        }

        public final int size() {
            return DownloadAdapter.this.downloads.size();
        }
    });
    private Context context;

    public DownloadAdapter(Context context) {
        this.context = context;

        this.downloads = loadDownloads();
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 marks an ad slot and 0 a download row, as getItemViewType returns them from
        // the AdSequence.
        if (viewType == 1) {
            ViewGroup adView = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.download_vc_list_item_ad, parent, false);
            return new AdHolder(adView);
        }

        ViewGroup holderView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.download_vc_list_item, parent, false);
        return new DownloadHolder(holderView);
    }

    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type comes from the holder itself rather than from the position, so the cast below
        // matches the holder actually created.
        if (holder.getItemViewType() == 0) {
            DownloadItem download = (DownloadItem) this.groupedItems.getItem(position);
            DownloadHolder downloadHolder = (DownloadHolder) holder;
            downloadHolder.title.setText(download.key);

            bindDownload(download, downloadHolder);

            // The id is boxed to a Long here. MoreActionsHolder unboxes this tag when the popup
            // opens to look the download up again.
            downloadHolder.moreButton.setTag(download.id);
            this.holdersById.put(download.id, downloadHolder);
        } else {
            // Ad holders are only collected, never rebound. Being a set, the same holder added
            // again on a rebind is stored once.
            this.adHolders.add((AdHolder) holder);
        }
    }

    public int getItemViewType(int position) {
        if (this.groupedItems.isAdAt(position)) {
            return 1;
        } else {
            return 0;
        }
    }

    public final int getItemCount() {
        return this.groupedItems.size();
    }

    /**
     * True when no download exists but the sequence still reports rows, so every visible row is an
     * ad.
     */
    public final boolean hasOnlyAds() {
        return this.downloads.isEmpty() && this.getItemCount() > 0;
    }

    /**
     * Each part of the row is set on every bind, including the branches that hide views, so
     * nothing is left over from a recycled holder.
     */
    public final void bindDownload(DownloadItem download, DownloadHolder holder) {
        bindInfo(holder, download);
        bindStatus(holder, download);
        bindErrorRow(holder, DownloadTexts.getDetailText(download), download.isFailed());
        bindProgress(download, holder, DownloadTexts.getStatusColor(download));
    }

    /**
     * The state row shows for any download that has not failed. Its separator and ETA appear only
     * while the download is running.
     */
    private static void bindStatus(DownloadHolder holder, DownloadItem download) {
        if (!download.isFailed()) {
            holder.status1.setVisibility(View.VISIBLE);
            holder.stateSeparator.setVisibility(download.isDownloading() ? View.VISIBLE : View.GONE);
            holder.eta.setVisibility(download.isDownloading() ? View.VISIBLE : View.GONE);
            holder.state.setText(DownloadTexts.getStatusText(download));
            holder.eta.setText(DownloadTexts.getEtaText(download));
        } else {
            holder.status1.setVisibility(View.GONE);
        }
    }

    private static void bindInfo(DownloadHolder holder, DownloadItem download) {
        bindSpeedRow(holder, DownloadTexts.getProgressText(download), DownloadTexts.getSpeedText(download), download.isFailed(), download.isDownloading());
    }

    /**
     * The speed arrow is shown only when the speed text is not empty, so a row with no speed shows
     * the size alone.
     */
    private static void bindSpeedRow(DownloadHolder holder, String size, String secondPart, boolean isFailed, boolean isDownloading) {
        if (!isFailed) {
            holder.status2.setVisibility(View.VISIBLE);
            holder.downloadedSeparator.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
            holder.downloaded.setText(size);
            holder.speed.setText(secondPart);
            holder.speedArrow.setImageResource(R.drawable.ic_arrow_download);
            holder.speedArrow.setVisibility(!secondPart.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            holder.status2.setVisibility(View.GONE);
        }
    }

    /**
     * The error row is the inverse of the status rows: it shows only for a failed download, so a
     * row shows either the error or the progress details.
     */
    private static void bindErrorRow(DownloadHolder holder, String error, boolean isFailed) {
        if (isFailed) {
            holder.error.setVisibility(View.VISIBLE);
            holder.error.setText(error);
        } else {
            holder.error.setVisibility(View.GONE);
        }
    }

    /**
     * color is a color resource id, resolved against the stored context before it is applied to
     * the bar.
     */
    private void setProgressColor(DonutProgress bar, int color) {
        int statusColor = ContextCompat.getColor(this.context, color);
        bar.setFinishedStrokeColor(statusColor);
    }

    private void bindProgress(DownloadItem item, DownloadHolder holder, int color) {
        // The progress value is only set when the total is known or the download has stored
        // files; otherwise it is reset, so a recycled holder does not show another download's
        // value. The color is updated either way.
        if (item.hasTotalBytes() || DaoFactory.getDownloadFilesStore().containsFile(item.id)) {
            bindProgressFor(holder.progressBar, item);
        } else {
            holder.progressBar.setProgress(0);
        }
        setProgressColor(holder.progressBar, color);
    }

    private static void bindProgressFor(DonutProgress bar, DownloadItem item) {
        setProgressValues(bar, DownloadProgress.getProgress(item));
    }

    /**
     * The maximum is fixed at 100, so the percent computed from progress[0] and progress[1] is set
     * on the bar without rescaling.
     */
    private static void setProgressValues(DonutProgress bar, int[] progress) {
        bar.setMax(100);
        int currentProgress = Math.round(MathUtils.roundedPercent(progress[0], progress[1]));
        bar.setProgress(currentProgress);
    }

    /**
     * Static, so it can be called without an adapter. The list returned by the store is sorted in
     * place before it is handed back.
     */
    public static List<DownloadItem> loadDownloads() {
        List<DownloadItem> downloads = DaoFactory.getDownloadStore().getAllDownloads();
        Collections.sort(downloads, new NameComparator());
        return downloads;
    }

    /**
     * One instance is made per download holder and bound to its more button. The button's tag
     * changes with each bind, so every lookup reads the tag at popup time.
     */
    final class MoreActionsHolder extends ActionPopup implements View.OnClickListener {

        private View actionsView;

        public MoreActionsHolder(View actionsView) {
            super(actionsView);
            this.actionsView = actionsView;
        }

        @Override
        public final void onClick(View view) {
            show();
        }

        /**
         * Each pair links a popup item id to the icon drawn for it.
         */
        @Override
        public final int[][] getItemIconMap() {
            return new int[][]{
                    {R.id.restartButton, R.drawable.ic_menu_popup_restart},
                    {R.id.pauseButton, R.drawable.ic_menu_popup_pause},
                    {R.id.resumeButton, R.drawable.ic_menu_popup_resume},
                    {R.id.removeButton, R.drawable.ic_menu_popup_delete}
            };
        }

        @Override
        public final int getLayoutResId() {
            return R.layout.download_vc_liste_item_more_actions_menu;
        }

        /**
         * Visibility is decided from a fresh store lookup, not from the bound item. Restart shows
         * only for failed downloads, pause for running or queued ones, and resume for paused or
         * failed ones. The remove button is left as the layout has it, and the other three are
         * hidden when the download is no longer stored.
         */
        @Override
        public final void onPopupCreated(View popupView) {
            super.onPopupCreated(popupView);

            View restartButton = popupView.findViewById(R.id.restartButton);
            DownloadItem restartDownload = findDownload(this.actionsView.getTag());
            restartButton.setVisibility((restartDownload != null && restartDownload.isFailed()) ? View.VISIBLE : View.GONE);

            View pauseButton = popupView.findViewById(R.id.pauseButton);
            DownloadItem pauseDownload = findDownload(this.actionsView.getTag());
            pauseButton.setVisibility((pauseDownload != null && (pauseDownload.isDownloading() || pauseDownload.isQueued())) ? View.VISIBLE : View.GONE);

            View resumeButton = popupView.findViewById(R.id.resumeButton);
            DownloadItem resumeDownload = findDownload(this.actionsView.getTag());
            resumeButton.setVisibility((resumeDownload != null && (resumeDownload.isPaused() || resumeDownload.isFailed())) ? View.VISIBLE : View.GONE);
        }

        /**
         * The four known items always report the selection as handled, even when the download has
         * gone and no request is sent. Any other id returns false.
         */
        @Override
        public final boolean onItemSelected(int itemId) {
            DownloadController controller;
            DownloadItem download;
            switch (itemId) {
                case R.id.restartButton:
                    // A new DownloadController is built for each request, and the request is sent
                    // only if the download still exists.
                    download = findDownload(this.actionsView.getTag());
                    if (download != null) {
                        controller = new DownloadController();
                        controller.startService(controller.buildDownloadIntent(DownloadActions.ACTION_DOWNLOAD_RESTART_REQ, download.id));
                    }
                    return true;
                case R.id.pauseButton:
                    download = findDownload(this.actionsView.getTag());
                    if (download != null) {
                        controller = new DownloadController();
                        controller.startService(controller.buildDownloadIntent(DownloadActions.ACTION_DOWNLOAD_PAUSE_REQ, download.id));
                    }
                    return true;
                case R.id.resumeButton:
                    download = findDownload(this.actionsView.getTag());
                    if (download != null) {
                        controller = new DownloadController();
                        controller.startService(controller.buildDownloadIntent(DownloadActions.ACTION_DOWNLOAD_RESUME_REQ, download.id));
                    }
                    return true;
                case R.id.removeButton:
                    download = findDownload(this.actionsView.getTag());
                    if (download != null) {
                        controller = new DownloadController();
                        controller.startService(controller.buildDownloadIntent(DownloadActions.ACTION_DOWNLOAD_REMOVE_REQ, download.id));
                    }
                    return true;
            }
            return false;
        }

        /**
         * The tag must be a Long, as onBindViewHolder sets it. Returns null when the store no
         * longer holds that id.
         */
        private DownloadItem findDownload(Object tag) {
            long id = ((Long) tag).longValue();
            if (DaoFactory.getDownloadStore().containsDownload(id)) {
                return DaoFactory.getDownloadStore().getDownload(id);
            }
            return null;
        }
    }

    class DownloadBaseHolder extends RecyclerView.ViewHolder {
        /**
         * This field is assigned in the constructor with the same view that is passed to super, so
         * it and the inherited itemView refer to one view.
         */
        public View itemView;

        public DownloadBaseHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    public final class AdHolder extends DownloadBaseHolder {
        /**
         * This field initializer runs after the DownloadBaseHolder constructor has finished, so
         * this.itemView is already set when it is cast here.
         */
        public Step adView = new DownloadNativeBannerAds((ViewGroup) this.itemView);

        public AdHolder(View itemView) {
            super(itemView);

            // The ad step is started once, when the holder is created, not on each bind.
            this.adView.start();
        }
    }

    public final class DownloadHolder extends DownloadBaseHolder {
        public TextView title;
        public View status1;
        public View status2;
        public View stateSeparator;
        public View downloadedSeparator;
        public TextView eta;
        public TextView state;
        public TextView downloaded;
        public TextView speed;
        public TextView error;
        public ImageView speedArrow;
        public DonutProgress progressBar;
        public View moreButton;

        public DownloadHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.name);
            this.status1 = itemView.findViewById(R.id.status1);
            this.status2 = itemView.findViewById(R.id.status2);
            this.state = itemView.findViewById(R.id.state);
            this.stateSeparator = itemView.findViewById(R.id.stateSep);
            this.eta = itemView.findViewById(R.id.eta);
            this.downloaded = itemView.findViewById(R.id.downloaded);
            this.downloadedSeparator = itemView.findViewById(R.id.downloadedSep);
            this.speed = itemView.findViewById(R.id.speed);
            this.speedArrow = itemView.findViewById(R.id.speedArrow);
            this.error = itemView.findViewById(R.id.error);
            this.progressBar = itemView.findViewById(R.id.progressBar);
            this.moreButton = itemView.findViewById(R.id.moreActionsButton);
            // The popup handler keeps a reference to this button and reads its tag when opened, so
            // it follows whatever download was bound last.
            this.moreButton.setOnClickListener(new MoreActionsHolder(this.moreButton));
        }
    }

    /**
     * Orders by key with String.compareTo, which is case-sensitive and by char code. For example,
     * "Video" comes before "audio" because 'V' is 86 and 'a' is 97. The key must not be null.
     */
    static final class NameComparator implements Comparator<DownloadItem> {
        public final int compare(DownloadItem a, DownloadItem b) {
            return a.key.compareTo(b.key);
        }
    }
}
