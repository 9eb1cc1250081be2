/*
 * Keeps the adblock whitelist hostnames in an in-memory set that is mirrored to the
 * adblock_whitelist table through DbWriteQueue. A second set holds each hostname passed through
 * HostUtils.stripSubdomainPrefix and is rebuilt from the first set after every change. The sets
 * change at once, while the matching insert or delete reaches the database only when the queue
 * applies it.
 */
package valnonix.apps.vd.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.libcommon.links.HostUtils;
import valnonix.apps.vd.database.DbHelper;
import valnonix.apps.vd.download.dbwrite.DbWriteQueue;
import valnonix.apps.vd.download.dbwrite.WhitelistMapper;
import valnonix.apps.vd.download.dbwrite.ops.DeleteWhereOperation;
import valnonix.apps.vd.download.dbwrite.ops.InsertOperation;

public class AdblockWhitelistDao
{
    private Set<String> urls = new HashSet<>();
    /**
     * Derived only from urls. Two urls that normalize to the same value share a single entry here.
     */
    private Set<String> normalizedUrls = new HashSet<>();
    private DbWriteQueue executor;

    private AdblockWhitelistDao()
    {
        executor = DbWriteQueue.getInstance();

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query("adblock_whitelist", null, null, null, null, null, null);
        List<String> dbUrls = WhitelistMapper.fromCursor(cursor);
        urls.addAll(dbUrls);
        rebuildNormalized();
    }

    public final synchronized void add(String url)
    {
        if (!urls.contains(url)) //prevent dups in collection
        {
            urls.add(url);
            rebuildNormalized();

            //queue insert
            ContentValues values = new ContentValues();
            values.put("hostname", url);
            // The row's only column is hostname, which is also its primary key.
            executor.enqueue(new InsertOperation("adblock_whitelist", values)
            );
        }
    }

    public final synchronized List<String> getUrls()
    {
        // Returns a new list, so callers cannot change the set and do not see later updates.
        return new ArrayList<>(urls);
    }

    public final synchronized List<String> getNormalizedUrls()
    {
        return new ArrayList<>(normalizedUrls);
    }

    public final synchronized void remove(String url)
    {
        // A delete is queued only when the url was actually present.
        if (urls.remove(url))
        {
            rebuildNormalized();

            //queue delete
            DeleteWhereOperation operation = new DeleteWhereOperation("adblock_whitelist", "hostname", url);
            executor.enqueue(operation);
        }
    }

    private void rebuildNormalized()
    {
        // A full rebuild, rather than removing one value, keeps a normalized entry for as long as
        // any stored url still maps to it.
        normalizedUrls.clear();

        for (String url : urls)
            normalizedUrls.add(HostUtils.stripSubdomainPrefix(url));
    }

    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE adblock_whitelist (" +
                "hostname TEXT PRIMARY KEY" +
                ");");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion)
    {
        if (3 > oldVersion)
        {
            // Databases older than version 3 get an empty whitelist table.
            db.execSQL("DROP TABLE IF EXISTS adblock_whitelist");
            db.execSQL("CREATE TABLE adblock_whitelist (" +
                    "hostname TEXT PRIMARY KEY" +
                    ");");
        }
    }
}
