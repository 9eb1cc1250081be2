/*
 * Builds the "add download" alert dialog and turns the user's confirmed URL into a download. The
 * positive button either queues the URL straight away or, for an m3u8 URL, loads the playlist
 * first. A master playlist opens a second single-choice dialog whose `MediaChoiceListener` hands
 * the picked variant to a `MediaChoiceCallback`. A media playlist is queued directly. The text
 * fields are captured by the click listeners that `onShow` installs, so they stay bound to that
 * one dialog instance.
 */
package valnonix.apps.vd.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import valnonix.apps.libcommon.dialog.ActivityAlertBuilder;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.format.StringResolver;
import valnonix.apps.libcommon.intents.FileChooserLauncher;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.playlist.PlaylistEntryFormatter;
import valnonix.apps.libcommon.playlist.PlaylistLoader;
import valnonix.apps.libcommon.playlist.model.MasterPlaylist;
import valnonix.apps.libcommon.playlist.model.MediaPlaylist;
import valnonix.apps.libcommon.playlist.model.StreamInfo;
import valnonix.apps.libcommon.playlist.model.VariantStream;
import valnonix.apps.libcommon.text.ErrorClearingWatcher;
import valnonix.apps.libcommon.text.FormValidator;
import valnonix.apps.vd.R;
import valnonix.apps.vd.download.DownloadController;
import valnonix.apps.vd.component.AppComponent;
import valnonix.apps.vd.component.BaseComponent;

public class AddDownloadDialog {
    static final String TAG = "a";

    protected AddDownloadDialog() {
    }

    /**
     * Passes an empty filename, so `fillFields` derives the filename from the URL's path.
     */
    public static AlertDialog createDialog(Activity activity, String url) {
        return createDialogWithText(activity, "", url);
    }

    public static AlertDialog createDialogWithText(Activity activity, String filename, String url) {
        return buildAddDownloadDialog(activity, -1, filename, url, new Dialogs.DefaultDialogCallbacks());
    }

    /**
     * Unlike the other factories, this one takes the caller's callbacks and the launcher icon. It
     * also resolves the filename from the URL up front, before `fillFields` runs.
     */
    public static AlertDialog createDialogWithCallback(Activity activity, String url, Dialogs.DialogCallbacks callback) {
        String filename = valnonix.apps.vd.util.UrlUtils.resolveFileName(url);
        return buildAddDownloadDialog(activity, R.drawable.ic_launcher_vd, filename, url, callback);
    }

    /**
     * `dialogCallback` gets `onConfirm` only from the positive button, after validation passes. It
     * gets `onCancel` from the dismiss listener.
     */
    private static AlertDialog buildAddDownloadDialog(final Activity activity, int icon, String filename, String url, final Dialogs.DialogCallbacks dialogCallback) {
        ActivityAlertBuilder builder = new ActivityAlertBuilder(activity);
        View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_add_download, null);

        final TextInputLayout urlInputLayout = dialogLayout.findViewById(R.id.urlInputLayout);
        final EditText filenameText = dialogLayout.findViewById(R.id.filename);
        final EditText urlText = urlInputLayout.findViewById(R.id.url);
        urlText.addTextChangedListener(new ErrorClearingWatcher(urlInputLayout));

        fillFields(filenameText, urlText, filename, url);
        Dialogs.applyTitle(builder, activity.getString(R.string.addDownloadDialogTitle), icon);
        // The hideKeyboardOnDismiss flag is set before create() so that it applies to the built dialog.
        builder.hideKeyboardOnDismiss = true;
        builder.setView(dialogLayout);
        // Runs on every dismissal of the dialog, whichever button or action closed it.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogCallback.onCancel();
            }
        });
        // Both buttons must be declared on the builder, even with no-op listeners. Otherwise
        // `getButton` returns null in `onShow` and their real listeners cannot be attached.
        builder.setPositiveButton(R.string.addDownloadDialogPositiveButton, new Dialogs.NoOpClickListener());
        builder.setNeutralButton(R.string.addDownloadDialogNeutralButton, new Dialogs.NoOpClickListener());
        // The empty listener still lets `AlertDialog` close the dialog on click, which then fires
        // the dismiss listener.
        builder.setNegativeButton(R.string.addDownloadDialogNegativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        // Button listeners are replaced after showing so that invalid input keeps the dialog open
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // `getText().toString()` is never null, so `queueDownload` can call
                        // `length()` on it safely.
                        final String filename = filenameText.getText().toString();
                        String url = FormValidator.requireText(activity, urlText, urlInputLayout, R.string.addDownloadDialogNoUrlErrorMsg);
                        // Returning here skips the dismiss at the end, so the dialog stays open
                        // for correction.
                        if (url == null)
                            return;

                        if (!valnonix.apps.vd.util.UrlUtils.isM3u8Url(url)) {
                            queueDownload(filename, url);
                        } else {
                            // Playlists are loaded first so that a master playlist lets the user pick a variant
                            AppComponent appComponent = new AppComponent();
                            appComponent.loadPlaylist(url, new PlaylistLoader.Callback() {
                                @Override
                                public void onMasterPlaylist(String url, MasterPlaylist master, Object info) {
                                    // The playlist result arrives after the add dialog has already
                                    // been dismissed. The picker is therefore only shown if the
                                    // activity is still alive.
                                    if (activity.isFinishing())
                                        return;
                                    AlertDialog m3u8Dialog = createM3u8SelectDialog(activity, master,
                                            new MediaSelectListener(url));
                                    m3u8Dialog.show();
                                }

                                @Override
                                public void onMediaPlaylist(String url, MediaPlaylist single) {
                                    // A single media playlist needs no choice, so it is queued
                                    // under the typed filename, just like a plain URL.
                                    queueDownload(filename, url);
                                }

                                @Override
                                public void onError(String url, PlaylistLoader.LoadError error) {
                                    BaseComponent.logError(TAG, url, error);

                                    int messageId;
                                    switch (error) {
                                        case CANT_CONNECT:
                                            messageId = valnonix.apps.libcommon.R.string.m3u8ConnectionLost;
                                            break;
                                        case FILE_NOT_FOUND:
                                            messageId = valnonix.apps.libcommon.R.string.m3u8FileNotFound;
                                            break;
                                        case BAD_M3U8_FORMAT:
                                            messageId = valnonix.apps.libcommon.R.string.m3u8FileCorrupted;
                                            break;
                                        // Any error kind not listed above gets the same message as
                                        // a bad m3u8 format.
                                        default:
                                            messageId = valnonix.apps.libcommon.R.string.m3u8FileCorrupted;
                                            break;
                                    }

                                    Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
                                }
                            }, null);
                        }

                        // These run as soon as the playlist load starts, not when it finishes.
                        // Load errors are therefore reported by toast after the dialog is gone.
                        dialogCallback.onConfirm();
                        dialogInterface.dismiss();
                    }
                });
                Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                // Unlike the positive button, this one never dismisses the dialog. It opens the
                // URL elsewhere: as a stream when it looks like a media URL, and as a link
                // otherwise.
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = FormValidator.requireText(activity, urlText, urlInputLayout, R.string.addDownloadDialogNoUrlErrorMsg);
                        if (url == null)
                            return;

                        if (url != null && !url.isEmpty()) {
                            if (valnonix.apps.vd.util.UrlUtils.isMediaUrl(url))
                                FileChooserLauncher.openStream(activity, url);
                            else
                                FileChooserLauncher.openUrl(activity, url);
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * A non-empty filename starts a download under that name. An empty one enqueues the URL alone,
     * leaving the name to `DownloadController`.
     */
    static void queueDownload(String filename, String url) {
        DownloadController downloadController = new DownloadController();
        if (filename.length() > 0) {
            downloadController.startDownload(filename, url);
        } else {
            downloadController.enqueueDownload(url);
        }
    }

    /**
     * Lists each variant as a label such as "720p, 2.38 <Mbps unit>", built from its height and
     * bandwidth. Variants with neither field are left out. The list is pre-selected at index 0.
     */
    public static AlertDialog createM3u8SelectDialog(Activity activity, MasterPlaylist master, MediaChoiceCallback callback) {
        PlaylistEntryFormatter formatter = new PlaylistEntryFormatter(activity);

        Map<Integer, PlaylistEntryFormatter.Entry> videoSizes = new TreeMap<>();
        Map<Integer, PlaylistEntryFormatter.Entry> videoBitrates = new TreeMap<>();
        for (VariantStream streamInfo : master.variants) {
            StreamInfo variantInfo = streamInfo.streamInfo;

            StringBuilder entry = new StringBuilder(128);

            if (variantInfo.hasResolution())
                PlaylistEntryFormatter.appendPart(entry, Integer.toString(variantInfo.resolution.height) + "p");

            // Bandwidth is scaled by powers of 1024. For example, 2,500,000 exceeds 1,048,576, so
            // it gives 2500000/1048576 = "2.38" with the Mbps unit. 500,000 gives integer 488 with
            // the kbps unit. 900 stays "900" with the bps unit.
            if (variantInfo.bandwidth > 0) {
                int largeValue = variantInfo.bandwidth;
                StringResolver resolver = formatter.strings;
                PlaylistEntryFormatter.appendPart(entry, largeValue > (1 << 20) ? String.format("%.2f %s", (largeValue / (float) (1 << 20)), resolver.getString(valnonix.apps.libcommon.R.string.mbpsUnit)) :
                        (largeValue > (1 << 10) ? String.format("%d %s", (largeValue / (1 << 10)), resolver.getString(valnonix.apps.libcommon.R.string.kbpsUnit)) :
                                String.format("%d %s", largeValue, resolver.getString(valnonix.apps.libcommon.R.string.bpsUnit))));
            }

            // Variants with a resolution are listed first, sorted by size, then the rest by bitrate
            if (entry.length() > 0) {
                PlaylistEntryFormatter.Entry selectEntry = new PlaylistEntryFormatter.Entry(entry.toString(), streamInfo.uri);
                // The map keys are the width and the bandwidth, so two variants with the same
                // width, or with the same bandwidth and no resolution, keep only the later one.
                // `TreeMap` orders each group in ascending key order.
                if (variantInfo.hasResolution())
                    videoSizes.put(variantInfo.resolution.width, selectEntry);
                else
                    videoBitrates.put(variantInfo.bandwidth, selectEntry);
            }
        }

        List<PlaylistEntryFormatter.Entry> items = new ArrayList<>(master.variants.size());
        items.addAll(videoSizes.values());
        items.addAll(videoBitrates.values());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        MediaChoiceListener selectedListener = new MediaChoiceListener(items, callback);

        builder.setTitle(R.string.m3u8SelectMediaListDialogTitle);
        // `items` and `itemLabels` share indices. This is what lets `MediaChoiceListener` map a
        // clicked row number back to its entry.
        CharSequence[] itemLabels = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++)
            itemLabels[i] = items.get(i).label;
        builder.setSingleChoiceItems(itemLabels, 0, selectedListener);

        builder.setPositiveButton(R.string.m3u8SelectMediaListDialogPositiveButton, selectedListener);
        builder.setNegativeButton(R.string.m3u8SelectMediaListDialogNegativeButton, selectedListener);
        return builder.create();
    }

    /**
     * An empty or null filename is derived from the last path segment of the URL. Null values are
     * shown as empty text rather than passed to `setText`.
     */
    private static void fillFields(EditText filenameEditText, EditText urlEditText, String filename, String url) {
        if (filename == null || filename.length() == 0)
            filename = FilePaths.getFileName(UrlUtils.getPath(url));

        filenameEditText.setText(filename == null ? "" : filename);
        urlEditText.setText(url == null ? "" : url);
    }

    public static AlertDialog createEmptyDialog(Activity activity) {
        return createDialogWithText(activity, "", "");
    }

    public interface MediaChoiceCallback {
        void onMediaSelected(PlaylistEntryFormatter.Entry item);
    }

    /**
     * One instance serves both the list rows and the two buttons. Row clicks arrive with `which`
     * set to the row index, which is zero or more, while the button constants are negative. This
     * lets the switch tell them apart.
     */
    static final class MediaChoiceListener implements DialogInterface.OnClickListener {

        /**
         * Starts at 0 to match the item checked by `setSingleChoiceItems`, so confirming without
         * touching the list picks the first entry.
         */
        private int selectedIndex = 0;
        private List<PlaylistEntryFormatter.Entry> items;
        private MediaChoiceCallback callback;

        public MediaChoiceListener(
                List<PlaylistEntryFormatter.Entry> items,
                MediaChoiceCallback callback) {
            this.items = items;
            this.callback = callback;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The dialog then closes through `AlertDialog`'s default button handling.
                    callback.onMediaSelected(items.get(selectedIndex));
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                default:
                    selectedIndex = which;
            }
        }
    }
}
