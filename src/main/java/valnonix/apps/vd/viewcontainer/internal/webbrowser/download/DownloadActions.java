package valnonix.apps.vd.viewcontainer.internal.webbrowser.download;

import android.app.Activity;

import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.playlist.PlaylistEntryFormatter;
import valnonix.apps.vd.dialog.AddDownloadDialog;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.util.DownloadDialogs;

/**
 * Performs the action for a download entry
 */
public final class DownloadActions {

    private Activity activity;

    public DownloadActions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Handles download action depending on the entry.
     * Entries with playlist metadata get a stream selection dialog,
     * the others are passed to {@link DownloadDialogs}.
     *
     * @param entry download item
     */
    public void handle(final DownloadEntry entry) {
        // Playlist entries get a stream picker; direct links go to DownloadDialogs.startDownload.
        if (entry.isPlaylist()) {
            showStreamDialog(entry);
        } else if (entry.isDirectLink()) {
            startDirectDownload(entry);
        }
    }

    /**
     * Shows the stream selection dialog
     * and enqueues the chosen stream for download.
     *
     * @param entry remote file
     */
    private void showStreamDialog(final DownloadEntry entry) {
        AddDownloadDialog.createM3u8SelectDialog(
                activity, entry.metadata, new AddDownloadDialog.MediaChoiceCallback() {

            @Override
            public void onMediaSelected(PlaylistEntryFormatter.Entry cd) {
                DownloadController dm = new DownloadController();
                // A stream url may be relative, so it is resolved against the playlist url.
                dm.enqueueDownload(UrlUtils.resolve(entry.url, cd.url));
            }
        }).show();
    }

    private void startDirectDownload(DownloadEntry entry) {
        DownloadDialogs.startDownload(activity, entry.url);
    }
}
