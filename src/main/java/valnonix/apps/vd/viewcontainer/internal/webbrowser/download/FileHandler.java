package valnonix.apps.vd.viewcontainer.internal.webbrowser.download;

import valnonix.apps.libcommon.dialog.fragment.filepicker.FilePickerDialogBuilder;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.BookmarkSyncDialog;

/**
 * Bookmark import and export: picks the file, then ReadPickListener or WritePickListener run the
 * transfer.
 */
final class FileHandler implements BookmarkSyncDialog.BookmarkSyncListener {
    final NavigationTracker tracker;

    FileHandler(NavigationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void importFromFile() {
        FilePickerDialogBuilder builder = new FilePickerDialogBuilder(tracker.activity);
        builder.listener = new ReadPickListener(this);
        builder.show();
    }

    /**
     * The picker lets a new file be named for the export.
     */
    @Override
    public void exportToFile() {
        FilePickerDialogBuilder builder = new FilePickerDialogBuilder(tracker.activity);
        builder.allowCreateFile = true;
        builder.listener = new WritePickListener(this);
        builder.show();
    }
}
