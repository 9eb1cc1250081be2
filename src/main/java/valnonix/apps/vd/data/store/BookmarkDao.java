/*
 * Manages bookmarks as VideoItem objects held in an ItemCache keyed by row id, with the bookmark
 * table and per-bookmark icons kept in step through tasks queued on DbWriteQueue. The constructor
 * loads every row into the cache and then sets the id counter past the highest id. Public methods
 * change the cache at once under the instance lock and enqueue the matching insert, update, icon
 * or delete task, which later runs against the database and IconStore. Icons are stored through
 * IconStore keyed by each item's hash, not in the table.
 */
package valnonix.apps.vd.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.data.cache.IconStore;
import valnonix.apps.vd.data.cache.ItemCache;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.download.dbwrite.BookmarkRecords;
import valnonix.apps.vd.download.dbwrite.ops.UpdateOperation;
import valnonix.apps.vd.model.VideoItem;

public class BookmarkDao
{
    private static final String TAG = "c";
    private ItemCache cache;
    private DbWriteQueue executor;
    /**
     * The counter is static, so every instance shares it. The constructor sets it to the largest
     * cached id plus one, or 0 when the cache is empty.
     */
    private static long nextId;

    private BookmarkDao()
    {
        cache = new ItemCache();
        executor = DbWriteQueue.getInstance();
        loadAll();
        Set<Long> ids = cache.entries.keySet();
        // For example, cached ids 2 and 5 give a nextId of 6.
        nextId = (ids.isEmpty() ? 0 : Collections.max(ids) + 1);
    }

    public final void add(VideoItem bookmark)
    {
        synchronized (this)
        {
            boolean exists = false;
            // The scan is linear over every cached bookmark.
            for (Map.Entry<Long, VideoItem> e : cache.entries.entrySet())
            {
                // Duplicates are detected by url, not by id; an existing url makes add a no-op.
                if (e.getValue().url.equals(bookmark.url))
                {
                    exists = true;
                    break;
                }
            }
            if (exists == false)
            {
                // The id is assigned before caching so the cache key and the queued row agree. The
                // queued task gets item.copy(), not the cached object.
                bookmark.rowId = nextId++;
                cache.add(bookmark);
                executor.enqueue(new BookmarkInsertTask(bookmark.copy()));
            }
        }
    }

    final synchronized public void remove(VideoItem bookmark)
    {
        // The same object is removed and added back so the cache holds the caller's instance. Then
        // an update that rewrites all its columns by id is queued. The row itself stays in the
        // table.
        if (cache.contains(bookmark))
        {
            cache.remove(bookmark);
            cache.add(bookmark);
            executor.enqueue(new BookmarkUpdateStatement(bookmark));
        }
    }

    final synchronized public void updateIcon(VideoItem item, Bitmap icon)
    {
        if (cache.contains(item))
        {
            // The caller's item may not be the cached object, so the bitmap is set on both, with
            // the cached one looked up by rowId.
            item.thumbnail = icon;
            VideoItem cached = cache.entries.get(item.rowId);
            if (cached != null)
                cached.thumbnail = icon;
            // Only the icon file is rewritten. The table row is left unchanged.
            executor.enqueue(new BookmarkIconUpdateTask(item.copy()));
        }
    }

    final public boolean contains(String url)
    {
        synchronized (this)
        {
            // Looks up by url through findByName. A non-null result means the bookmark exists.
            return (cache.findByName(url) != null ? true : false);
        }
    }

    final synchronized public VideoItem findByUrl(String url)
    {
        return cache.findByName(url);
    }

    final public List<VideoItem> getAll()
    {
        List<VideoItem> list;
        synchronized (this)
        {
            // Copies are taken under the lock and returned outside it, in the order the map
            // iterates.
            list = new ArrayList<>(cache.entries.size());
            for (Map.Entry<Long, VideoItem> e : cache.entries.entrySet())
                list.add(e.getValue().copy());
        }
        return list;
    }

    final synchronized public void replace(VideoItem bookmark)
    {
        // Drops the item from the cache and queues deletion of both its row and its icon.
        cache.remove(bookmark);
        executor.enqueue(new BookmarkDeleteTask(bookmark));
    }

    private void loadAll()
    {
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        // The cache must be filled here before the constructor computes nextId from its keys.
        for (VideoItem b : queryAll(db))
            cache.add(b);
    }

    private static List<VideoItem> queryAll(SQLiteDatabase db)
    {
        Cursor cursor = db.query("bookmark", null, null, null, null, null, null);
        return BookmarkRecords.fromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE bookmark (" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT NOT NULL," +
                "url TEXT NOT NULL," +
                "icon TEXT NOT NULL" +
                ");");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (4 > oldVersion)
        {
            // An upgrade to exactly version 4 keeps the rows. For any other target version, the
            // table is dropped and recreated empty.
            if (newVersion == 4)
            {
                // The table is kept; stored icons are dropped and one fixed bookmark is deleted
                List<VideoItem> items = queryAll(db);

                new IconStore();
                for (VideoItem item : items)
                {
                    // Every stored icon is deleted by hash, whether or not its row is kept.
                    IconStore.deleteIcon(item.hash);
                    if ("http://youtu.be/S5cR-Wy-f_A".equals(item.url))
                    {
                        // The delete runs directly on the upgrade's database, not through the
                        // queue, so it takes effect within the upgrade.
                        BookmarkDeleteTask task = new BookmarkDeleteTask(item);
                        task.apply(db);
                    }
                }
            }
            else
            {
                db.execSQL("DROP TABLE IF EXISTS bookmark");
                db.execSQL("CREATE TABLE bookmark (" +
                        "id INTEGER PRIMARY KEY," +
                        "name TEXT NOT NULL," +
                        "url TEXT NOT NULL," +
                        "icon TEXT NOT NULL" +
                        ");");
            }
        }
    }

    /**
     * Rewrites every column produced by BookmarkRecords.toContentValues for the row matching the
     * item's id.
     */
    final static class BookmarkUpdateStatement extends UpdateOperation
    {
        public BookmarkUpdateStatement(VideoItem item)
        {
            super(
                    TAG,
                    "bookmark",
                    "id=?",
                    item.rowId,
                    BookmarkRecords.toContentValues(item)
            );
        }
    }

    static final class BookmarkDeleteTask implements DbWriteQueue.DbOperation
    {
        private VideoItem bookmark;

        public BookmarkDeleteTask(VideoItem bookmark)
        {
            this.bookmark = bookmark;
        }

        @Override
        final public void apply(SQLiteDatabase db)
        {
            // The row is deleted first, then the icon keyed by the bookmark's hash.
            db.delete("bookmark", "id=?", new String[]{Long.toString(bookmark.rowId)});
            IconStore iconStore = new IconStore();
            iconStore.deleteIcon(bookmark.hash);
        }
    }

    static final class BookmarkIconUpdateTask implements DbWriteQueue.DbOperation
    {
        private VideoItem bookmark;

        public BookmarkIconUpdateTask(VideoItem bookmark)
        {
            this.bookmark = bookmark;
        }

        @Override
        final public void apply(SQLiteDatabase db)
        {
            IconStore iconStore = new IconStore();
            // Saves only the icon under the bookmark's hash. The database passed in is not used.
            iconStore.saveIcon(bookmark.hash, bookmark.thumbnail);
        }
    }

    static class BookmarkInsertTask implements DbWriteQueue.DbOperation
    {
        private static final String TAG = "c$b";
        private VideoItem bookmark;

        public BookmarkInsertTask(VideoItem bookmark)
        {
            this.bookmark = bookmark;
        }

        @Override
        final public void apply(SQLiteDatabase db)
        {
            ContentValues contentValues = BookmarkRecords.toContentValues(bookmark);
            // A return value of -1 means the insert failed. The icon is saved only after a
            // successful insert, and a failure is logged as a warning.
            if (db.insert("bookmark", null, contentValues) != -1)
            {
                IconStore iconStore = new IconStore();
                iconStore.saveIcon(bookmark.hash, bookmark.thumbnail);
                return;
            }
            new StringBuilder("Can't insert bookmark id == ").append(bookmark.rowId).append(", name: ").append(bookmark.name);
            Logger.warn(TAG);
        }
    }
}
