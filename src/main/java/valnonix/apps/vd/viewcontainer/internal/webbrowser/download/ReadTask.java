package valnonix.apps.vd.viewcontainer.internal.webbrowser.download;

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
 * Imports bookmarks from a file written by WriteTask. Bookmarks whose URL is already stored are
 * skipped by BookmarkDao.add; the list in the drawer is reloaded afterwards.
 */
final class ReadTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "ReadTask";
    private Activity activity;
    private NavigationTracker tracker;
    private File file;

    ReadTask(Activity activity, NavigationTracker tracker, File file) {
        this.activity = activity;
        this.tracker = tracker;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            List<DownloadItemSnapshot> items = DownloadItemReader.readItems(input);
            BookmarkDao bookmarkDao = DaoFactory.getBookmarkDao();
            for (DownloadItemSnapshot item : items) {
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
        if (imported && !activity.isFinishing()) {
            tracker.toggleBookmark();
        }
    }
}
