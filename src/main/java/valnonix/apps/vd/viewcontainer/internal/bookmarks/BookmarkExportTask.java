/*
 * Writes a snapshot of every stored bookmark to a file on a background thread, in the format
 * BookmarkImportTask reads. Errors are only logged, and nothing is reported back once the task
 * ends.
 */
package valnonix.apps.vd.viewcontainer.internal.bookmarks;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.serial.StreamUtils;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.model.VideoItem;

/**
 * Exports every bookmark to a file that BookmarkImportTask reads back: a count, then name, URL and icon of
 * each bookmark.
 */
final class BookmarkExportTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "WriteTask";
    private File file;

    BookmarkExportTask(Activity activity, BookmarksDrawerController drawerController, File file) {
        this.file = file;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The snapshots are all built before the file is opened, so the output file is only
        // created once the list is ready.
        List<BookmarkSnapshot> items = new ArrayList<>();
        for (VideoItem bookmark : DaoFactory.getBookmarkDao().getAll()) {
            items.add(new BookmarkSnapshot(bookmark));
        }
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            StreamUtils.writeList(output, items);
        } catch (Exception e) {
            // Only the tag is logged, not the exception; a file cut short by a failed write is
            // left in place.
            Logger.error(TAG);
        }
        return null;
    }
}
