/*
 * Holds its own FilterListCollection, separate from AdblockEngine's, and uses it only for request
 * blocking. shouldBlock matches against that collection, the two whitelist queries always return
 * false, and the two rule queries always return an empty list. Filter lists arrive through
 * addFilterList, which drops invalid ones and otherwise adds or replaces them under the write
 * lock.
 */
package valnonix.apps.libcommon.adblock.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import valnonix.apps.libcommon.adblock.filter.FilterList;
import valnonix.apps.libcommon.adblock.filter.FilterListCollection;
import valnonix.apps.libcommon.adblock.filter.RequestOptions;
import valnonix.apps.libcommon.log.Logger;

/**
 * a thread safe singleton.
 */
public class FallbackEngine implements AdblockApi
{
  private static final String TAG = "c";

  private FilterListCollection ruleSet = new FilterListCollection();

  private ReadWriteLock lock = new ReentrantReadWriteLock();

  private static FallbackEngine instance;

  public static synchronized FallbackEngine getInstance()
  {
    if (instance == null)
    {
      instance = new FallbackEngine();
    }

    return instance;
  }

  private FallbackEngine()
  {
  }

  public final boolean isLoaded()
  {
    try
    {
      lock.readLock().lock();
      return ruleSet.hasFilterLists();
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  /**
   * Both rule queries return this same list instance on every call.
   */
  private static final List<String> EMPTY_RULES = new ArrayList<String>();
  
  @Override
  public final boolean isWhitelisted(String documentUrl, String domain)
  {
    return false;
  }

  @Override
  public final boolean isElementHidingWhitelisted(String documentUrl, String domain)
  {
    return false;
  }

  @Override
  public final List<String> getBlockingRules(String docHost, String docUrl)
  {
    return EMPTY_RULES;
  }

  @Override
  public final List<String> getExceptionRules(String url, String domain)
  {
    return EMPTY_RULES;
  }

  @Override
  public final boolean shouldBlock(String url, RequestOptions opt, String pageUrl, String pageHost)
  {
    try
    {
      // Matching updates the shared per-page state, so it runs under the write lock.
      lock.writeLock().lock();
      
      return ruleSet.matchesRequest(url, opt, pageUrl, pageHost);  
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }
  
  public final void addFilterList(FilterList filterSource)
  {
    // Invalid lists are rejected before the lock is taken, so they never reach the collection.
    if (!filterSource.valid)
    {
      new StringBuilder("Discarding invalid filter list: ").append(filterSource.key);
      Logger.warn(TAG);
      return;
    }

    try
    {
      // Adding the list and logging stats both happen under the exclusive lock, so a concurrent
      // shouldBlock waits until the new list is fully in place.
      lock.writeLock().lock();

      ruleSet.addOrReplace(filterSource);
      ruleSet.logStats("MinerBlock");
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }
}
