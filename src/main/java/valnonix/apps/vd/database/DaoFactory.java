/*
 * Lazily builds a single shared instance of each data store and DAO, and caches each one in a
 * static field. Every getter is synchronized on the factory class, so two threads cannot create a
 * second instance of the same type. The instances are made through createDao, which calls the
 * class's no-argument constructor by reflection.
 */
package valnonix.apps.vd.database;

import java.lang.reflect.Constructor;

import valnonix.apps.vd.data.store.AdblockSubscriptionDao;
import valnonix.apps.vd.data.store.AdblockWhitelistDao;
import valnonix.apps.vd.data.store.BookmarkDao;
import valnonix.apps.vd.data.store.DownloadFilesStore;
import valnonix.apps.vd.data.store.DownloadPartsManager;
import valnonix.apps.vd.data.store.DownloadStore;
import valnonix.apps.vd.data.store.HistoryDao;
import valnonix.apps.vd.data.store.TabStore;

public final class DaoFactory
{
    private static DownloadStore downloadStore;
    private static DownloadPartsManager downloadPartsManager;
    private static DownloadFilesStore downloadFilesStore;
    private static BookmarkDao bookmarkDao;
    private static HistoryDao historyDao;
    private static TabStore tabStore;
    private static AdblockSubscriptionDao adblockSubscriptionDao;
    private static AdblockWhitelistDao adblockWhitelistDao;

    public static synchronized DownloadStore getDownloadStore()
    {
        // The first call runs the DAO's constructor, which for the DAOs shown loads its table,
        // while this lock is held. Later calls return the cached object.
        if (downloadStore == null)
            downloadStore = createDao(DownloadStore.class);
        return downloadStore;
    }

    public static synchronized DownloadPartsManager getDownloadPartsManager()
    {
        if (downloadPartsManager == null)
            downloadPartsManager = createDao(DownloadPartsManager.class);
        return downloadPartsManager;
    }

    public static synchronized DownloadFilesStore getDownloadFilesStore()
    {
        if (downloadFilesStore == null)
            downloadFilesStore = createDao(DownloadFilesStore.class);
        return downloadFilesStore;
    }

    public static synchronized BookmarkDao getBookmarkDao()
    {
        if (bookmarkDao == null)
            bookmarkDao = createDao(BookmarkDao.class);
        return bookmarkDao;
    }

    public static synchronized HistoryDao getHistoryDao()
    {
        if (historyDao == null)
            historyDao = createDao(HistoryDao.class);
        return historyDao;
    }

    public static synchronized TabStore getTabStore()
    {
        if (tabStore == null)
            tabStore = createDao(TabStore.class);
        return tabStore;
    }

    public static synchronized AdblockSubscriptionDao getAdblockSubscriptionDao()
    {
        if (adblockSubscriptionDao == null)
            adblockSubscriptionDao = createDao(AdblockSubscriptionDao.class);
        return adblockSubscriptionDao;
    }

    public static synchronized AdblockWhitelistDao getAdblockWhitelistDao()
    {
        if (adblockWhitelistDao == null)
            adblockWhitelistDao = createDao(AdblockWhitelistDao.class);

        return adblockWhitelistDao;
    }

    // The DAO constructors are private, so they are invoked reflectively
    private static <DaoType> DaoType createDao(Class<DaoType> daoClass)
    {
        // Any failure, including a missing no-argument constructor or an exception thrown by the
        // constructor itself, is rethrown as an unchecked RuntimeException carrying the cause.
        try
        {
            Constructor<DaoType> tConstructor = daoClass.getDeclaredConstructor();
            // setAccessible lets the call reach a private constructor.
            tConstructor.setAccessible(true);
            return tConstructor.newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to create DAO, because of exception", e);
        }
    }
}
