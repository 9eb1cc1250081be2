/*
 * Keeps browsing history as FileItem entries in a BoundedList limited to a configured size,
 * mirrored to the history table through DbWriteQueue. The constructor loads every row and takes
 * the next free order number from the list. add gives each new item the next order number, caches
 * it, queues its insert and then trims the list. Trimming queues deletes for entries over the
 * limit, and setMaxSize trims as well. Rows are matched by url, which is the table's primary key,
 * while orderNumber must be unique.
 */
package valnonix.apps.vd.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.data.cache.BoundedList;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.download.dbwrite.ops.CompositeOperation;
import valnonix.apps.vd.download.dbwrite.ops.DeleteAllOperation;
import valnonix.apps.vd.download.dbwrite.ops.DeleteWhereOperation;
import valnonix.apps.vd.download.dbwrite.ops.InsertOperation;
import valnonix.apps.vd.download.dbwrite.ops.UpdateOperation;
import valnonix.apps.vd.model.FileItem;
import valnonix.apps.vd.common.AppSettings;

public class HistoryDao
{
    private static final String TAG = "d";
    private BoundedList cache;
    /**
     * The counter is static and is set from cache.nextSlot() after loading. Because orderNumber is
     * UNIQUE, every insert needs a fresh value.
     */
    private static int nextOrder;
    private DbWriteQueue executor;

    private HistoryDao()
    {
        executor = DbWriteQueue.getInstance();
        loadAll();
        nextOrder = cache.nextSlot();
    }

    public final synchronized void add(FileItem item)
    {
        // When history is turned off in settings, nothing is cached or written, and only a log
        // line is made.
        if(!AppSettings.hasHistory())
        {
            Logger.info(TAG);
            return;
        }

        if (!cache.contains(item))
        {
            // An item already in the cache keeps its old order number and is not inserted again.
            item.index = nextOrder++;
            cache.add(item);
            ContentValues values = new ContentValues();
            values.put("name", item.name);
            values.put("url", item.url);
            values.put("orderNumber", item.index);
            executor.enqueue(new InsertOperation("history", values));
            // Trimming comes after the insert is queued, so any delete of the oldest items runs
            // after it.
            trimToLimit();
        }
    }

    final synchronized public void rename(String url, String newName)
    {
        FileItem item;
        {
            // The found item is copied so its old name can be compared without touching the cached
            // entry.
            FileItem i = cache.findByName(url);
            if (i != null)
                item = i.copy();
            else
                item = null;
        }

        // Nothing happens when the url is not in history or the name is unchanged.
        if (item != null && !item.name.equals(newName))
        {
            {
                FileItem i = cache.findByName(url);
                if (i != null)
                    i.name = newName;
            }

            executor.enqueue(new HistoryRenameStatement(url, newName));
        }
    }

    final public List<FileItem> getAll()
    {
        List<FileItem> list;
        synchronized (this)
        {
            list = new ArrayList<>(cache.items.size());
            for (FileItem item : cache.items)
                list.add(item.copy());
        }
        return list;
    }

    final synchronized public void clear()
    {
        // The cache is emptied right away, and one queued operation deletes every row.
        cache.items.clear();
        executor.enqueue(new DeleteAllOperation("history"));
    }

    public final synchronized void setMaxSize(int size)
    {
        // The new limit is applied at once, so lowering it drops entries immediately.
        cache.capacity = size;
        trimToLimit();
    }

    private void trimToLimit()
    {
        if (!cache.isOverCapacity())
            return;

        CompositeOperation compositeOperation = new CompositeOperation();

        // Each excess item is removed from the cache by its order number and from the table by its
        // url. All the deletes go into one composite operation that is queued once.
        for (FileItem unusedItem : cache.excessItems())
        {
            cache.removeById(unusedItem.index);

            DeleteWhereOperation operation = new DeleteWhereOperation("history", "url", unusedItem.url);
            compositeOperation.add(operation);
        }

        executor.enqueue(compositeOperation);
    }

    private void loadAll()
    {
        // The capacity comes from settings at load time and can change later only through
        // setMaxSize.
        cache = new BoundedList(AppSettings.getHistorySize());

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query("history", null, null, null, null, null, null);
        List<FileItem> items = new ArrayList<>(cursor.getCount());
        // Columns are read by position, which depends on the createTable order of name, url,
        // orderNumber. On an empty table, isAfterLast is already true and the loop is skipped.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String name = cursor.getString(0);
            String url = cursor.getString(1);
            int index = cursor.getInt(2);
            FileItem item = new FileItem(name, url, index);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        // Items are added to the list only after the cursor is closed.
        for(FileItem item : items)
            cache.add(item);
    }

    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE history (" +
                "name TEXT NOT NULL," +
                "url TEXT PRIMARY KEY," +
                "orderNumber INTEGER NOT NULL UNIQUE" +
                ");");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion)
    {
        // The table is rebuilt only when the old version is 0 or below.
        if (0 >= oldVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("CREATE TABLE history (" +
                    "name TEXT NOT NULL," +
                    "url TEXT PRIMARY KEY," +
                    "orderNumber INTEGER NOT NULL UNIQUE" +
                    ");");
        }
    }

    /**
     * Updates only the name column of the row whose url matches.
     */
    static class HistoryRenameStatement extends UpdateOperation
    {
        public HistoryRenameStatement(String url, String newName)
        {
            super(
                    HistoryRenameStatement.class.getSimpleName(),
                    "history",
                    "url=?",
                    url,
                    nameValues(newName)
            );
        }

        private static ContentValues nameValues(String newName)
        {
            ContentValues values = new ContentValues(1);
            values.put("name", newName);
            return values;
        }
    }
}
