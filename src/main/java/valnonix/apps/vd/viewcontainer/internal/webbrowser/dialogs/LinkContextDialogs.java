/*
 * Holds click handlers for link context menus. Each one turns the position chosen in a dialog's
 * item list into an action on one link. They share BaseLinkListener, which keeps the Activity and
 * copies text to the clipboard. The subclasses differ in the link kinds they serve (phone, mail,
 * plain URL, URL pairs) and in the actions they offer. The which index is matched against fixed
 * case numbers, so each listener works only with a dialog whose items come in the same order. An
 * index with no case does nothing.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import valnonix.apps.libcommon.intents.FileChooserLauncher;
import valnonix.apps.libcommon.links.MailToParser;
import valnonix.apps.libcommon.links.TelUrl;
import valnonix.apps.vd.util.DownloadDialogs;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public final class LinkContextDialogs {
    /**
     * Holds the Activity that every action starts from and provides the clipboard helper shared by
     * all five subclasses.
     */
    abstract static class BaseLinkListener implements DialogInterface.OnClickListener {
        protected Activity activity;

        public BaseLinkListener(Activity activity) {
            this.activity = activity;
        }

        protected final void copyToClipboard(String text) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip gets an empty label and replaces whatever is on the primary clipboard.
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        }
    }

    public static final class TelLinkListener extends BaseLinkListener {
        private String target;

        public TelLinkListener(Activity activity, String target) {
            super(activity);
            this.target = target;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The order is dial, SMS, add contact, copy. Only the copy step passes target through
            // TelUrl.fromTelUri; the other actions get target unchanged.
            switch (which) {
                case 0:
                    FileChooserLauncher.dial(activity, target);
                    break;
                case 1:
                    FileChooserLauncher.sendSms(activity, target);
                    break;
                case 2:
                    // target goes in the second argument with null in the third. MailLinkListener
                    // uses the reverse.
                    FileChooserLauncher.addContact(activity, target, null);
                    break;
                case 3:
                    copyToClipboard(TelUrl.fromTelUri(target));
            }
        }
    }

    public static final class MailLinkListener extends BaseLinkListener {
        private String target;

        public MailLinkListener(Activity activity, String target) {
            super(activity);
            this.target = target;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The order is send email, add contact, copy. Only the copy step passes target through
            // MailToParser.getTo; the others use it unchanged.
            switch (which) {
                case 0:
                    FileChooserLauncher.sendEmail(activity, target);
                    break;
                case 1:
                    FileChooserLauncher.addContact(activity, null, target);
                    break;
                case 2:
                    copyToClipboard(MailToParser.getTo(target));
                    break;
            }
        }
    }

    public static final class UrlLinkListener extends BaseLinkListener {
        private TabManager tabs;
        private String url;

        public UrlLinkListener(Activity activity, TabManager tabs, String url) {
            super(activity);
            this.tabs = tabs;
            this.url = url;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The order is openTab, loadUrl, copy, download, share, and all five act on the same
            // url.
            switch (which) {
                case 0:
                    tabs.openTab(url);
                    break;
                case 1:
                    tabs.loadUrl(url);
                    break;
                case 2:
                    copyToClipboard(url);
                    break;
                case 3:
                    DownloadDialogs.startDownload(activity, url);
                    break;
                case 4:
                    FileChooserLauncher.shareLink(activity, url);
            }
        }
    }

    public static final class UrlPairLinkListener extends BaseLinkListener {
        private TabManager tabs;
        private String url;
        private String altUrl;

        /**
         * The constructor takes altUrl before url, the reverse of the field order. Swapping the
         * two arguments swaps every action below.
         */
        public UrlPairLinkListener(Activity activity, TabManager tabs, String altUrl, String url) {
            super(activity);
            this.tabs = tabs;
            this.url = url;
            this.altUrl = altUrl;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // There are nine positions. 0 and 1 open url and altUrl in new tabs, 2 loads altUrl, 3
            // and 4 copy url and altUrl, 5 and 6 download them, 7 shares url and 8 opens url with
            // openWith. For example, which = 4 copies altUrl.
            switch (which) {
                case 0:
                    tabs.openTab(url);
                    break;
                case 1:
                    tabs.openTab(altUrl);
                    break;
                case 2:
                    tabs.loadUrl(altUrl);
                    break;
                case 3:
                    copyToClipboard(url);
                    break;
                case 4:
                    copyToClipboard(altUrl);
                    break;
                case 5:
                    DownloadDialogs.startDownload(activity, url);
                    break;
                case 6:
                    DownloadDialogs.startDownload(activity, altUrl);
                    break;
                case 7:
                    FileChooserLauncher.shareLink(activity, url);
                    break;
                case 8:
                    FileChooserLauncher.openWith(activity, url);
            }
        }
    }

    public static final class ExtendedUrlLinkListener extends BaseLinkListener {
        private TabManager tabs;
        private String url;
        private String altUrl;

        /**
         * Uses the same altUrl-then-url argument order as UrlPairLinkListener, so callers must not
         * pass them the other way round.
         */
        public ExtendedUrlLinkListener(Activity activity, TabManager tabs, String altUrl, String url) {
            super(activity);
            this.tabs = tabs;
            this.url = url;
            this.altUrl = altUrl;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // There are six positions. altUrl is used only by position 2, for copying, and every
            // other action works on url.
            switch (which) {
                case 0:
                    tabs.openTab(url);
                    break;
                case 1:
                    copyToClipboard(url);
                    break;
                case 2:
                    copyToClipboard(altUrl);
                    break;
                case 3:
                    DownloadDialogs.startDownload(activity, url);
                    break;
                case 4:
                    FileChooserLauncher.shareLink(activity, url);
                    break;
                case 5:
                    FileChooserLauncher.openWith(activity, url);
            }
        }
    }
}
