/*
 * Adds the bookmarks from an exported file to the store on a background thread, then reloads the
 * drawer list on the UI thread if that worked. Any exception while opening, parsing or adding is
 * logged and becomes FALSE, and bookmarks added before the failure stay stored.
 */
package valnonix.apps.vd.viewcontainer.internal.bookmarks;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.data.store.BookmarkDao;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.model.VideoItem;

/**
 * Imports bookmarks from a file written by BookmarkExportTask. Bookmarks whose URL is already stored are
 * skipped by BookmarkDao.add; the list in the drawer is reloaded afterwards.
 */
final class BookmarkImportTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "ReadTask";
    private Activity activity;
    private BookmarksDrawerController drawerController;
    private File file;

    BookmarkImportTask(Activity activity, BookmarksDrawerController drawerController, File file) {
        this.activity = activity;
        this.drawerController = drawerController;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The whole file is parsed before the first add, so a malformed file adds nothing.
            List<BookmarkSnapshot> items = BookmarkSnapshotReader.readItems(input);
            BookmarkDao bookmarkDao = DaoFactory.getBookmarkDao();
            for (BookmarkSnapshot item : items) {
                bookmarkDao.add(new VideoItem(item.name, item.url, item.thumbnail));
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            Logger.error(TAG);
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean imported) {
        // doInBackground only returns TRUE or FALSE, so unboxing here never meets null; the drawer
        // of a finishing activity is left alone.
        if (imported && !activity.isFinishing()) {
            drawerController.reloadBookmarks();
        }
    }
}
