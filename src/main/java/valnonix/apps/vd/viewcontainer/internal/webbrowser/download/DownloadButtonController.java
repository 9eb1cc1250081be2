/*
 * Drives the browser's floating download button. It shows or hides the button with an animation
 * when the tab manager gains or loses download entries, and tints it while those entries are
 * unseen. A tap either acts on a lone entry or opens a bottom sheet listing all of them.
 * refreshVisibility keeps the last applied state in wasVisible, so the animations run only on a
 * change. The click path marks downloads seen before choosing, so its closing updateTint can drop
 * the highlight.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.download;

import android.content.res.ColorStateList;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.List;

import valnonix.apps.libcommon.adapter.decoration.DividerDecoration;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter.DownloadListAdapter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.Tab;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public final class DownloadButtonController {
    MasterActivity activity;
    public TabManager tabManager;
    DownloadSheet sheet;
    public FloatingActionButton downloadButton;
    /**
     * Starts false, so the first refresh that finds entries plays the appear animation.
     */
    private boolean wasVisible;
    private Animation disappearAnimation;
    public Animation appearAnimation;

    public DownloadButtonController(MasterActivity activity, View rootView, 
            TabManager tabManager, DownloadSheet sheet) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.sheet = sheet;
        wasVisible = false;

        downloadButton = rootView.findViewById(R.id.downloadButton);
        downloadButton.setOnClickListener(new DownloadClickListener());
        appearAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_fab_from_bottom_appear);
        disappearAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_fab_to_bottom_disappear);
    }

    public void refreshVisibility() {
        // Visibility follows hasDownloadEntries, and animations run only when that state flips.
        boolean isVisible = tabManager.hasDownloadEntries();
        if (isVisible != wasVisible) {
            if(tabManager.hasDownloadEntries()) {
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.startAnimation(appearAnimation);
            } else {
                downloadButton.setVisibility(View.GONE);
                downloadButton.startAnimation(disappearAnimation);
            }
        }
        // Runs on every refresh, even without a visibility change, because the seen flag can
        // change apart from the entry count.
        updateTint();
        // Stored last, so the next call compares against the state just applied.
        wasVisible = isVisible;
    }

    /**
     * Resolves the chosen color resource to a single-color state list, so the button keeps one
     * tint in every state.
     */
    void updateTint() {
        ColorStateList tint = ColorStateList.valueOf(
                ContextCompat.getColor(activity, getTintColorRes()));
        downloadButton.setBackgroundTintList(tint);
    }

    private int getTintColorRes() {
        // The highlight tint is used only while the entries are unseen.
        boolean isNewItems = !tabManager.areDownloadsSeen() && tabManager.hasDownloadEntries();
        return isNewItems ? R.color.browserNewDownloadButtonColorTint
                : R.color.browserDownloadButtonColorTint;
    }

    /**
     * Download button click listener: opens list with download links
     */
    final class DownloadClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Set before anything else, so the updateTint at the end of the click sees the entries
            // as seen.
            tabManager.setDownloadsSeen(true);
            Tab tab = tabManager.getCurrentTab();
            // A missing current tab counts as zero entries, which takes the sheet branch rather
            // than the single-entry one.
            int entryCount = tab != null ? tab.getDownloadEntryCount() : 0;

            // Exactly one download entry skips the list and acts on entry 0 directly.
            if (entryCount != 1) {
                DownloadSheet downloadSheet = sheet;
                // The sheet is built once; isBuilt stays true while it is hidden.
                if (!downloadSheet.isBuilt()) {
                    // the sheet is built on first use
                    View content = LayoutInflater.from(downloadSheet.activity)
                            .inflate(R.layout.browser_vc_downloads, null);
                    // SheetHider is an inner class of this DownloadSheet, so the adapter hides the
                    // same dialog that is assigned below.
                    downloadSheet.adapter = new DownloadListAdapter(downloadSheet.activity,
                            downloadSheet.tabManager, downloadSheet.new SheetHider());
                    RecyclerView downloadList = content.findViewById(R.id.downloadList);
                    downloadList.setLayoutManager(new LinearLayoutManager(downloadSheet.activity));
                    downloadList.addItemDecoration(new DividerDecoration(downloadSheet.activity,
                            R.drawable.divider_browser_download_list));
                    downloadList.setAdapter(downloadSheet.adapter);
                    // Assigning sheet is what makes isBuilt true, so the inflation and adapter
                    // setup above run once for each DownloadSheet.
                    downloadSheet.sheet = new BottomSheetDialog(downloadSheet.activity);
                    downloadSheet.sheet.setContentView(content);
                }
                // On later taps only this call runs, reusing the dialog and adapter built the
                // first time.
                downloadSheet.sheet.show();
            } else {
                List<DownloadEntry> downloads = tabManager.getDownloadEntries();
                DownloadEntry item = downloads.get(0);
                // With a single entry, DownloadActions shows a stream dialog for a playlist or
                // starts a direct download for a plain link.
                new DownloadActions(activity).handle(item);
            }
            // Runs after both branches, so the tint reflects the seen flag set at the start of the
            // click.
            updateTint();
        }
    }
}
