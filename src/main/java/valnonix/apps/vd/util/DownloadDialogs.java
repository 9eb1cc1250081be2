/*
 * Starts a download for a URL based on the show-download-dialog setting. Either it opens the
 * add-download dialog, prefilled with a name from UrlUtils.resolveFileName, or it enqueues the URL
 * directly through DownloadController.
 */
package valnonix.apps.vd.util;

import android.app.Activity;

import valnonix.apps.vd.dialog.AddDownloadDialog;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.common.AppSettings;

public final class DownloadDialogs {

	public static void startDownload(Activity activity, String url) {
		if (AppSettings.isShowDownloadDialog()) {
			AddDownloadDialog.createDialogWithText(activity, UrlUtils.resolveFileName(url), url).show();
		} else {
			new DownloadController().enqueueDownload(url);
		}
	}

}
