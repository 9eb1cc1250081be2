/*
 * Handles WebView download requests. Blob URLs are ignored, and a file name is read from the
 * Content-Disposition header when possible. When no name is found, the URL goes to a generic
 * download dialog. With a name, it goes either to an add-download dialog or straight to a
 * DownloadController, as the app setting decides.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.app.Activity;
import android.webkit.DownloadListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.dialog.AddDownloadDialog;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.util.DownloadDialogs;
import valnonix.apps.vd.util.UrlUtils;
import valnonix.apps.vd.viewcontainer.UrlBrowserContainer;

public final class DownloadStartListener implements DownloadListener {

    private static final String logTag = UrlBrowserContainer.class.getSimpleName();
    /**
     * Matches a header that ends with attachment; filename=..., in any letter case. The \1
     * backreference demands a closing quote exactly when an opening one was seen, so attachment;
     * filename="clip.mp4" gives group 2 = clip.mp4.
     */
    private static final Pattern contentDispositionPattern = Pattern.compile(
            "attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);

    private Activity activity;

    public DownloadStartListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {

        if (UrlUtils.isBlobUrl(url)) {
            return;
        }

        // Null here means no header, no match, a path-like name or a parsing failure, and this
        // method treats all of them alike.
        String filename = extractFileName(contentDisposition);
        if (filename == null || filename.length() <= 0) {
            DownloadDialogs.startDownload(activity, url);
            return;
        }

        if (filename == null || filename.isEmpty()) {
            filename = UrlUtils.resolveFileName(url);
        }
        final String finalFileName = filename;

        // With the setting on, a dialog built from the header name and the URL is shown; otherwise
        // the download starts with that name at once.
        if (AppSettings.isShowDownloadDialog()) {
            AddDownloadDialog.createDialogWithText(
                    activity, finalFileName, url).show();
        } else {
            new DownloadController().startDownload(finalFileName, url);
        }
    }

    private static String extractFileName(String contentDisposition) {
        try {
            if (contentDisposition != null && contentDisposition.length() != 0) {
                String filename = null;
                Matcher m = DownloadStartListener.contentDispositionPattern.matcher(contentDisposition);
                if (m.find()) {
                    filename = m.group(2);
                }
                // Names holding a forward or back slash are refused, so only a bare file name is
                // ever returned.
                if (filename == null || filename.contains("/") || filename.contains("\\")) {
                    return null; // invalid file name
                } else {
                    return filename;
                }
            }
        } catch (Exception e) {
            new StringBuilder("Can't parse contentDisposition: ").append(contentDisposition)
                    .append(", because of exception: ").append(e.getMessage());
            Logger.warn(logTag);
        }
        return null;
    }

} /* end of DownloadStartListener class */
