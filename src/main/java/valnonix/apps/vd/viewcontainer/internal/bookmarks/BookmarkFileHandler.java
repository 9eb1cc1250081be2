package valnonix.apps.vd.viewcontainer.internal.bookmarks;

import valnonix.apps.libcommon.dialog.fragment.filepicker.FilePickerDialogBuilder;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.BookmarkSyncDialog;

/**
 * Bookmark import and export: picks the file, then ImportFilePickListener or ExportFilePickListener run the
 * transfer.
 */
final class BookmarkFileHandler implements BookmarkSyncDialog.BookmarkSyncListener {
    final BookmarksDrawerController drawerController;

    BookmarkFileHandler(BookmarksDrawerController drawerController) {
        this.drawerController = drawerController;
    }

    @Override
    public void importFromFile() {
        // allowCreateFile is not set here, unlike for export, so the picker is used to choose a
        // file to read.
        FilePickerDialogBuilder builder = new FilePickerDialogBuilder(drawerController.activity);
        builder.listener = new ImportFilePickListener(this);
        builder.show();
    }

    /**
     * The picker lets a new file be named for the export.
     */
    @Override
    public void exportToFile() {
        FilePickerDialogBuilder builder = new FilePickerDialogBuilder(drawerController.activity);
        builder.allowCreateFile = true;
        builder.listener = new ExportFilePickListener(this);
        builder.show();
    }
}
