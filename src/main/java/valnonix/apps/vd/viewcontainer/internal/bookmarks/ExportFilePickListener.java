/*
 * Starts a bookmark export to the file the user picks, running BookmarkExportTask on the shared
 * file executor, not in the picker callback; the activity and drawer controller come from the
 * handler.
 */
package valnonix.apps.vd.viewcontainer.internal.bookmarks;

import java.io.File;

import valnonix.apps.libcommon.app.BackgroundExecutors;
import valnonix.apps.libcommon.dialog.fragment.filepicker.FileSelectListener;

final class ExportFilePickListener implements FileSelectListener {
    final BookmarkFileHandler handler;

    ExportFilePickListener(BookmarkFileHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFileSelected(File selectedFile) {
        new BookmarkExportTask(handler.drawerController.activity, handler.drawerController, 
                selectedFile).executeOnExecutor(BackgroundExecutors.fileExecutor);
    }
}
