/*
 * Opens the app's SQLite file "database.db" at schema version 5 through a single DbHelper instance
 * and one cached connection. Reads and writes share that one connection. On first creation and on
 * upgrade, it calls each store's static createTable or upgradeTable in a fixed order. Each store
 * decides from the old version whether its own table is rebuilt.
 */
package valnonix.apps.vd.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.data.store.AdblockSubscriptionDao;
import valnonix.apps.vd.data.store.AdblockWhitelistDao;
import valnonix.apps.vd.data.store.BookmarkDao;
import valnonix.apps.vd.data.store.DownloadFilesStore;
import valnonix.apps.vd.data.store.DownloadPartsManager;
import valnonix.apps.vd.data.store.DownloadStore;
import valnonix.apps.vd.data.store.HistoryDao;
import valnonix.apps.vd.data.store.TabStore;

public class DbHelper extends SQLiteOpenHelper
{
    private static final String TAG = "b";
    private static DbHelper instance = null;
    /**
     * The one open connection, shared by every caller. It stays null until the first request and
     * again after close.
     */
    private static SQLiteDatabase database = null;

    private DbHelper()
    {
        super(MyApplication.getInstance(), "database.db", null, 5);
    }

    public static synchronized DbHelper getInstance()
    {
        if (instance == null)
            instance = new DbHelper();
        return instance;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase()
    {
        if (database == null)
            database = super.getWritableDatabase();
        return database;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase()
    {
        // Reads return the same writable connection, so they also trigger creation or upgrade when
        // needed.
        return getWritableDatabase();
    }

    @Override
    public synchronized void close()
    {
        super.close();
        // Clearing the field makes the next request open a new connection instead of returning the
        // closed one.
        database = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Logger.debug(TAG);
        // Each store creates its own table. The adblock subscription table also inserts its
        // default row here.
        DownloadStore.createTable(db);
        DownloadPartsManager.createTable(db);
        DownloadFilesStore.createTable(db);
        BookmarkDao.createTable(db);
        HistoryDao.createTable(db);
        TabStore.createTable(db);
        AdblockSubscriptionDao.createTable(db);
        AdblockWhitelistDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        new StringBuilder("DbHelper.onUpgrade from version: ").append(oldVersion).append(", to version: ").append(newVersion);
        Logger.debug(TAG);
        // Only the old version decides what each store rebuilds. BookmarkDao also receives
        // newVersion, and with version 5 set in the constructor its version-4 branch does not run,
        // so an older bookmark table is dropped.
        DownloadStore.upgradeTable(database, oldVersion);
        DownloadPartsManager.upgradeTable(database, oldVersion);
        DownloadFilesStore.upgradeTable(database, oldVersion);
        BookmarkDao.upgradeTable(database, oldVersion, newVersion);
        HistoryDao.upgradeTable(database, oldVersion);
        TabStore.upgradeTable(database, oldVersion);
        AdblockSubscriptionDao.upgradeTable(database, oldVersion);
        AdblockWhitelistDao.upgradeTable(database, oldVersion);
    }
}
