/*
 * Keeps adblock filter subscriptions in the adblock_subscriptions table, while the filter text of
 * each one is stored in FilterStorage under the entry's name. The constructor scans every row once
 * to find the next free id, and add hands out ids from that counter. Each setter changes the
 * in-memory AdblockEntry field first, then writes the one matching column to the row with that id.
 * Writes go straight to the writable database instead of through a queue, and every public
 * instance method is synchronized on the instance. The static createTable and upgradeTable run
 * from the database helper's create and upgrade callbacks.
 */
package valnonix.apps.vd.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import valnonix.apps.libcommon.adblock.storage.FilterStorage;
import valnonix.apps.libcommon.adblock.storage.AdblockEntry;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.download.dbwrite.SubscriptionRecords;
import valnonix.apps.vd.download.dbwrite.ops.InsertOperation;
import valnonix.apps.vd.download.dbwrite.ops.UpdateOperation;

public class AdblockSubscriptionDao
{
    private static final String TAG = "a";
    /**
     * Next row id to hand out. It is only right after initNextId has run, and only while every
     * insert on this instance goes through add.
     */
    private long nextId = 0;

    private AdblockSubscriptionDao()
    {
        initNextId();
    }

    public final synchronized void add(AdblockEntry subscription)
    {
        // The counter is advanced before the insert is applied, so ids handed out by one instance
        // never repeat, even if a row does not get stored.
        subscription.rowId = nextId++;
        ContentValues values = SubscriptionRecords.toContentValues(subscription);

        new InsertOperation("adblock_subscriptions", values)
                .apply(DbHelper.getInstance().getWritableDatabase());
    }

    public final synchronized void setAttribution(AdblockEntry entry, String attribution)
    {
        entry.label = attribution;
        updateText(entry.rowId, "attribution", entry.label);
    }

    public final synchronized void setUrl(AdblockEntry entry, String url)
    {
        entry.source = url;
        updateText(entry.rowId, "url", entry.source);
    }

    public final synchronized void refresh(AdblockEntry entry, String filter)
    {
        // The time is stored in whole seconds. The field and the lastUpdateTime column each read
        // the clock separately.
        entry.addedAt = System.currentTimeMillis() / 1000;
        updateNumber(entry.rowId, "lastUpdateTime", System.currentTimeMillis() / 1000);

        FilterStorage filterStorage = new FilterStorage();
        // The filter text itself is saved by FilterStorage, keyed by name, not in this table.
        filterStorage.saveFilter(entry.name, filter);
    }

    public final synchronized void setExpireTime(AdblockEntry entry, long expireTime)
    {
        entry.ttlSeconds = expireTime;
        updateNumber(entry.rowId, "expireTime", entry.ttlSeconds);
    }

    public final synchronized int count()
    {
        // Counting loads and maps every row just to take the list size, so each call is a full
        // table read.
        return getAll().size();
    }

    public final synchronized boolean exists(String url)
    {
        boolean result;

        // Only the url column is read, with a limit of "1", so the cursor holds at most one row.
        // Any match makes the result true.
        Cursor cursor = DbHelper.getInstance().getReadableDatabase().query(
                "adblock_subscriptions",
                new String[]{"url"},
                "url =?",
                new String[]{url},
                null,
                null,
                null,
                "1");

        result = (cursor.getCount() > 0);
        cursor.close();

        return result;
    }

    public final synchronized List<AdblockEntry> getAll()
    {
        return queryAll();
    }

    public final synchronized void remove(AdblockEntry entry)
    {
        // The stored filter text is deleted by the entry's name before its row is deleted by id.
        FilterStorage filterStorage = new FilterStorage();
        filterStorage.deleteFilter(entry.name);

        DbHelper.getInstance().getWritableDatabase().delete(
                "adblock_subscriptions",
                "id=?",
                new String[]{Long.toString(entry.rowId)}
        );
    }

    private void initNextId()
    {
        // Starting at -1 makes an empty table give nextId 0. Rows with ids 0, 3 and 7 give 8, so
        // gaps left by removals are never refilled.
        long maxId = -1;

        for (AdblockEntry s : queryAll())
        {
            if (s.rowId > maxId)
                maxId = s.rowId;
        }

        nextId = maxId + 1;
    }

    /**
     * Reads all columns of every row and leaves the mapping to SubscriptionRecords.fromCursor. It
     * is static so the constructor can use it before any state is set.
     */
    private static List<AdblockEntry> queryAll()
    {
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query("adblock_subscriptions", null, null, null, null, null, null);
        return SubscriptionRecords.fromCursor(cursor);
    }

    private static void updateText(long entryId, String column, String newValue)
    {
        // Builds a one-entry ContentValues for a text column. updateNumber does the same for long
        // values.
        ContentValues values = new ContentValues(1);
        values.put(column, newValue);
        updateRow(entryId, values);
    }

    private static void updateNumber(long entryId, String column, long newValue)
    {
        ContentValues values = new ContentValues(1);
        values.put(column, newValue);
        updateRow(entryId, values);
    }

    private static void updateRow(long entryId, ContentValues values)
    {
        // Every single-column update matches exactly one row, by the entry's id.
        UpdateOperation op = new UpdateOperation(
                TAG,
                "adblock_subscriptions",
                "id=?",
                entryId,
                values
        );
        op.apply(DbHelper.getInstance().getWritableDatabase());
    }

    private static void insertDefaultSubscription(SQLiteDatabase db)
    {
        // The default subscription takes id 0, so once createTable has run, initNextId starts the
        // counter at 1.
        AdblockEntry entry = new AdblockEntry(
                0,
                "EasyList",
                "https://easylist.to",
                "https://easylist.to/easylist/easylist.txt"
        );
        ContentValues values = SubscriptionRecords.toContentValues(entry);
        new InsertOperation("adblock_subscriptions", values).apply(db);
    }

    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE adblock_subscriptions (" +
                        "id INTEGER PRIMARY KEY," +
                        "name TEXT NOT NULL," +
                        "attribution TEXT NOT NULL," +
                        "url TEXT NOT NULL," +
                        "lastUpdateTime INTEGER NOT NULL," +
                        "expireTime INTEGER NOT NULL" +
                        ");"
        );

        insertDefaultSubscription(db);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion)
    {
        // Only databases older than version 3 are rebuilt. The old table is dropped with all its
        // rows, and the flag records whether the table existed before the drop.
        if (3 > oldVersion)
        {
            boolean hasEasyList = false;

            // The default subscription is only inserted when the table did not exist before
            Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + "adblock_subscriptions" + "'", null);
            if (null != cursor && cursor.getCount() > 0)
                hasEasyList = true;
            cursor.close();

            db.execSQL("DROP TABLE IF EXISTS adblock_subscriptions");
            db.execSQL(
                    "CREATE TABLE adblock_subscriptions (" +
                            "id INTEGER PRIMARY KEY," +
                            "name TEXT NOT NULL," +
                            "attribution TEXT NOT NULL," +
                            "url TEXT NOT NULL," +
                            "lastUpdateTime INTEGER NOT NULL," +
                            "expireTime INTEGER NOT NULL" +
                            ");"
            );

            // A fresh default row is added only when there was no table before, so an existing
            // install does not get the default back.
            if (!hasEasyList)
                insertDefaultSubscription(db);
        }
    }

}
