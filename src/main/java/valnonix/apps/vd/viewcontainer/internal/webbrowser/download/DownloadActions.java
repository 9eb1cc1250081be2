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
        // Remote entries are playlists and get a stream picker; local ones go to the direct-link
        // dialog.
        if (entry.isRemote()) {
            showDialog(entry);
        } else if (entry.isLocal()) {
            openUrl(entry);
        }
    }

    /**
     * Shows the stream selection dialog
     * and enqueues the chosen stream for download.
     *
     * @param entry remote file
     */
    private void showDialog(final DownloadEntry entry) {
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

    private void openUrl(DownloadEntry entry) {
        DownloadDialogs.startDownload(activity, entry.url);
    }
}
