/*
 * Receives the variant picked in the m3u8 selection dialog. It resolves that variant's URI against
 * the playlist URL given at construction, then enqueues the result as a new download with no
 * filename.
 */
package valnonix.apps.vd.dialog;

import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.playlist.PlaylistEntryFormatter;
import valnonix.apps.vd.download.DownloadController;

final class MediaSelectListener implements AddDownloadDialog.MediaChoiceCallback {
    final String pageUrl;

    MediaSelectListener(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    @Override
    public final void onMediaSelected(PlaylistEntryFormatter.Entry item) {
        new DownloadController().enqueueDownload(UrlUtils.resolve(pageUrl, item.url));
    }
}
