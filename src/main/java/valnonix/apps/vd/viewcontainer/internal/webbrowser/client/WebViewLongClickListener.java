/*
 * Turns a long press on a WebView into a context dialog chosen by the hit-test type. Phone, email
 * and image hits build their dialog at once from the hit-test extra. Plain and image anchors
 * instead ask the WebView for the pressed element through requestFocusNodeHref. The reply Message
 * reaches a handler that builds the dialog from the url, title and src values in its data. Each
 * dialog's row clicks go to a listener from LinkContextDialogs, given the activity and, for URL
 * dialogs, the TabManager.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.client;

import android.app.Activity;
import android.net.MailTo;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.links.TelUrl;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.util.UrlUtils;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.LinkContextDialogs;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public class WebViewLongClickListener implements View.OnLongClickListener {

    private static final String logTag = "a";

    private TabManager tabManager;
    private Activity activity;

    public WebViewLongClickListener(Activity activity, TabManager tabManager) {
        this.activity = activity;
        this.tabManager = tabManager;
    }

    /**
     * Returning true consumes the long press; false, for a null result or an unhandled type,
     * leaves it to default handling.
     */
    @Override
    public boolean onLongClick(final View v) {
        // The cast assumes this listener is only set on a WebView; any other view throws
        // ClassCastException.
        final WebView webView = (WebView) v;
        // getHitTestResult describes the element under the last touch, and the switch below
        // dispatches on its type.
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result == null) {
            return false;
        }

        // Each case that shows or requests a dialog returns true at once, so no case falls through
        // to the next.
        switch (result.getType()) {
            case WebView.HitTestResult.PHONE_TYPE:
                new StringBuilder("Phone HitTestResult type, with data: ").append(result.getExtra());
                Logger.debug(logTag);
                // The dialog title and the TelLinkListener both use the converted tel URI, not
                // the raw hit-test extra.
                final String telUri = TelUrl.toTelUri(result.getExtra());
                AlertDialog.Builder phoneDialog = new AlertDialog.Builder(activity);
                phoneDialog.setTitle(telUri);
                // Rows are given as string resources in call, message, add-to-contacts, copy
                // order, and TelLinkListener receives the clicked row's position.
                phoneDialog.setItems(new CharSequence[]{
                                activity.getString(R.string.browserViewContainerHandlePhoneDialogCall),
                                activity.getString(R.string.browserViewContainerHandlePhoneDialogSendMessage),
                                activity.getString(R.string.browserViewContainerHandlePhoneDialogAddToContacts),
                                activity.getString(R.string.browserViewContainerHandlePhoneDialogCopyNumber)},
                        new LinkContextDialogs.TelLinkListener(activity, telUri));
                phoneDialog.create().show();
                return true;

            case WebView.HitTestResult.EMAIL_TYPE:
                new StringBuilder("Email HitTestResult type, with data: ").append(result.getExtra());
                Logger.debug(logTag);
                String email = result.getExtra();
                // A bare address gets the mailto: prefix, so the title and MailLinkListener get
                // the same mailto form in both cases.
                if (!MailTo.isMailTo(email)) {
                    email = "mailto:" + email;
                }
                AlertDialog.Builder emailDialog = new AlertDialog.Builder(activity);
                emailDialog.setTitle(email);
                // Email offers three rows against four for a phone number, and MailLinkListener
                // gets the prefixed address.
                emailDialog.setItems(new CharSequence[]{
                                activity.getString(R.string.browserViewContainerHandleEmailDialogSendMessage),
                                activity.getString(R.string.browserViewContainerHandleEmailDialogAddToContacts),
                                activity.getString(R.string.browserViewContainerHandleEmailDialogCopyAddress)},
                        new LinkContextDialogs.MailLinkListener(activity, email));
                emailDialog.create().show();
                return true;

            case WebView.HitTestResult.IMAGE_TYPE:
                new StringBuilder("Image HitTestResult type, with data: ").append(result.getExtra());
                Logger.debug(logTag);
                String imageUrl = result.getExtra();
                // The title falls back from the file name in the image URL's path, to the page
                // title, to the whole image URL, moving on whenever a step gives null or empty.
                String imageTitle = FilePaths.getFileName(valnonix.apps.libcommon.links.UrlUtils.getPath(imageUrl));
                if (imageTitle == null || imageTitle.isEmpty()) {
                    imageTitle = webView.getTitle();
                }
                if (imageTitle == null || imageTitle.isEmpty()) {
                    imageTitle = imageUrl;
                }
                AlertDialog.Builder imageDialog = new AlertDialog.Builder(activity);
                imageDialog.setTitle(imageTitle);
                // The order of these items must match the indexes UrlLinkListener handles;
                // reordering here changes which action each row runs.
                imageDialog.setItems(new CharSequence[]{
                                activity.getString(R.string.browserViewContainerHandleImageDialogShowImageInNewTab),
                                activity.getString(R.string.browserViewContainerHandleImageDialogShowImageInCurrentTab),
                                activity.getString(R.string.browserViewContainerHandleImageDialogCopyImageAddress),
                                activity.getString(R.string.browserViewContainerHandleImageDialogDownloadImage),
                                activity.getString(R.string.browserViewContainerHandleImageDialogShareLink)},
                        new LinkContextDialogs.UrlLinkListener(activity, tabManager, imageUrl));
                imageDialog.create().show();
                return true;

            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                new StringBuilder("Anchor HitTestResult type, with data: ").append(result.getExtra());
                Logger.debug(logTag);
                // The no-argument Handler binds to the current thread's Looper, so the reply is
                // handled on the thread that ran onLongClick. requestFocusNodeHref fills the
                // message data with url, title and src and sends it asynchronously.
                Message m = new LinkMessageHandler(activity, tabManager).obtainMessage();
                webView.requestFocusNodeHref(m);
                return true;

            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                new StringBuilder("Image anchor HitTestResult type, with data: ").append(result.getExtra());
                Logger.debug(logTag);
                // Same flow as the anchor case, but this handler also reads the image source from
                // the reply.
                m = new ImageLinkMessageHandler(activity, tabManager).obtainMessage();
                webView.requestFocusNodeHref(m);
                return true;

            default:
                // Other types, including unknown ones, are logged and not consumed.
                new StringBuilder("Unsupported HitTestResult type: ").append(result.getType())
                        .append(" - discarding");
                Logger.debug(logTag);
                return false;
        }
    }

    /* Inner class */
    abstract static class ActivityWeakHandler extends Handler {

        /**
         * Weak references let a queued reply wait without keeping the activity or tab manager from
         * being garbage collected.
         */
        protected WeakReference<Activity> activityRef;
        protected WeakReference<TabManager> tabManagerRef;

        public ActivityWeakHandler(Activity activity, TabManager tabManager) {
            activityRef = new WeakReference<>(activity);
            tabManagerRef = new WeakReference<>(tabManager);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the activity reference is checked; tabManagerRef may still be null by the time
            // subclasses read it.
            if (activityRef.get() != null) {
                // If the activity has been collected, the message is dropped and no dialog
                // appears.
                onMessageReceived(msg);
            }
        }

        /**
         * Called only after handleMessage has found the activity reference non-null.
         */
        protected abstract void onMessageReceived(Message msg);

    } /* end of ActivityWeakHandler class */

    /* Inner class */
    static final class LinkMessageHandler extends ActivityWeakHandler {

        public LinkMessageHandler(Activity activity, TabManager tabManager) {
            super(activity, tabManager);
        }

        @Override
        protected final void onMessageReceived(Message msg) {
            // Missing keys default to an empty string, so a reply without a url makes this handler
            // show nothing.
            final String linkTitle = msg.getData().getString("title", "");
            final String linkUrl =  msg.getData().getString("url", "");

            if (!linkUrl.isEmpty()) {
                final Activity activity = activityRef.get();
                final TabManager tabManager = tabManagerRef.get();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The URL is the dialog title, while the title value from the reply is passed only
                // to the listener.
                builder.setTitle(linkUrl);
                List<String> itemsList = new ArrayList<>(16);
                itemsList.add(activity.getString(R.string.browserViewContainerHandleLinkDialogOpenInNewTab));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleLinkDialogCopyLinkAddress));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleLinkDialogCopyLinkText));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleLinkDialogDownloadLink));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleLinkDialogShareLink));
                // The watch item is appended last and only for stream URLs, so the list has 5 or 6
                // entries. ExtendedUrlLinkListener must cope with both lengths.
                if (UrlUtils.isMediaUrl(linkUrl)) {
                    itemsList.add(activity.getString(R.string.browserViewContainerHandleLinkDialogWatchLink));
                }

                // The array is sized from the list, so its length matches the 5 or 6 items built
                // above.
                builder.setItems(itemsList.toArray(new CharSequence[itemsList.size()]),
                        new LinkContextDialogs.ExtendedUrlLinkListener(activity, tabManager, linkTitle, linkUrl));
                builder.create().show();
            }
        }

    } /* end of LinkMessageHandler class */

    /* Inner class */
    static final class ImageLinkMessageHandler extends ActivityWeakHandler {

        public ImageLinkMessageHandler(Activity activity, TabManager tabManager) {
            super(activity, tabManager);
        }

        @Override
        protected final void onMessageReceived(Message msg) {
            final String linkUrl =   msg.getData().getString("url", "");
            // url is the link target and src the image source; only url must be non-empty, so an
            // empty src still reaches the listener.
            final String imageUrl =  msg.getData().getString("src", "");

            if (!linkUrl.isEmpty()) {
                final Activity activity = activityRef.get();
                final TabManager tabManager = tabManagerRef.get();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(linkUrl);
                List<String> itemsList = new ArrayList<>(16);
                // Eight fixed items come before the optional watch item, which is added only when
                // isMediaUrl accepts the link, giving 8 or 9 rows.
                itemsList.add(activity.getString(R.string.browserViewContainerHandleImageLinkDialogOpenInNewTab));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleImageLinkDialogShowImageInNewTab));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleImageLinkDialogShowImageInCurrentTab));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleImageLinkDialogCopyLinkAddress));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleImageLinkDialogCopyImageAddress));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleImageLinkDialogDownloadLink));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleImageLinkDialogDownloadImage));
                itemsList.add(activity.getString(R.string.browserViewContainerHandleImageLinkDialogShareLink));
                if (UrlUtils.isMediaUrl(linkUrl)) {
                    itemsList.add(activity.getString(R.string.browserViewContainerHandleImageLinkDialogWatchLink));
                }

                // UrlPairLinkListener receives the image URL before the link URL, the reverse of
                // the order they are read above.
                builder.setItems(itemsList.toArray(new CharSequence[itemsList.size()]),
                        new LinkContextDialogs.UrlPairLinkListener(activity, tabManager, imageUrl, linkUrl));
                builder.create().show();
            }
        }

    } /* end of ImageLinkMessageHandler class */

}
