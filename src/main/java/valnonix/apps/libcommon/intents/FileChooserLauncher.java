package valnonix.apps.libcommon.intents;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.webkit.WebChromeClient;

import java.io.File;

import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.links.MailToParser;
import valnonix.apps.libcommon.links.TelUrl;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.mime.MimeTypes;
import valnonix.apps.libcommon.result.ActivityResultListener;

/**
 * Hands files, links, phone numbers and mail addresses to other apps.
 */
public final class FileChooserLauncher {
    private static final String TAG = "FileChooserLauncher";

    /**
     * Opens a local file in an app that handles its type. The file is shared through the
     * FileProvider with authority "[package].fileprovider", which the manifest must declare.
     */
    public static void launch(Activity activity, File file) {
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths; start does not catch it.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type comes from the name only; a file without an extension passes "" to getMimeType.
        intent.setDataAndType(uri, MimeTypes.getMimeType(FilePaths.getExtension(file.getName())));
        // Without this grant the receiving app cannot read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent);
    }

    /**
     * Lets the user pick files for a web page; the result reaches callback through host.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void launch(Context context, ActivityResultListener host,
            WebChromeClient.FileChooserParams params, ActivityResultListener.ResultCallback callback) {
        try {
            // Only ActivityNotFoundException is caught; other exceptions reach the caller.
            host.startActivityForResult(Intent.createChooser(params.createIntent(), params.getTitle()), callback);
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG);
            // The page must still get an answer, so no choice is reported as cancelled.
            callback.onActivityResult(Activity.RESULT_CANCELED, null);
        }
    }

    public static void open(Context context, String url) {
        // Uri.parse does not validate, so a malformed url still builds an intent; a missing
        // handler is only logged.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Identical to open; the Activity serves only as its Context.
     */
    public static void openUrl(Activity activity, String url) {
        open(activity, url);
    }

    /**
     * Opens a media URL in a player: the type is taken from the URL's file extension.
     */
    public static void openStream(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), MimeTypes.getMimeType(UrlUtils.getFileExtension(url)));
        start(activity, intent);
    }

    /**
     * Like openUrl, but always lets the user choose the app.
     */
    public static void openWith(Activity activity, String url) {
        // A null title leaves the chooser with the system's default title.
        start(activity, Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null));
    }

    public static void shareLink(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        start(activity, Intent.createChooser(intent, null));
    }

    /**
     * Shares text followed by link on a new line; title is the subject and the chooser title.
     */
    public static void shareText(Context context, String title, String text, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // A null link is appended as the text "null".
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
        start(context, Intent.createChooser(intent, title));
    }

    /**
     * Opens the dialer with a "tel:" URL, without calling.
     */
    public static void dial(Activity activity, String telUrl) {
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl)));
    }

    public static void sendSms(Activity activity, String telUrl) {
        start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TelUrl.fromTelUri(telUrl))));
    }

    /**
     * Takes a "mailto:" URL, including any subject or body it carries.
     */
    public static void sendEmail(Activity activity, String mailToUrl) {
        start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse(mailToUrl)));
    }

    /**
     * Opens the new-contact form filled with the number of a "tel:" URL and/or the address of a
     * "mailto:" URL; either may be null.
     */
    public static void addContact(Activity activity, String telUrl, String mailToUrl) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (telUrl != null) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, TelUrl.fromTelUri(telUrl));
        }
        if (mailToUrl != null) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, MailToParser.getTo(mailToUrl));
        }
        start(activity, intent);
    }

    private static void start(Context context, Intent intent) {
        // A non-Activity context has no task to join, so NEW_TASK is required to start an activity
        // from it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Callers get no signal that nothing opened; the failure is only logged.
            Logger.warn(TAG);
        }
    }
}
