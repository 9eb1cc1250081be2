/*
 * Keeps one shared FilterListCollection behind a read-write lock and answers the AdblockApi
 * queries against it, as a lazily created process-wide instance. isLoaded, getFilterListKeys and
 * serialize only read the collection, so they share the read lock. All five AdblockApi queries
 * take the exclusive write lock instead, because four of them first refresh the collection's
 * per-page index (updateIndex or index.update) and then read results from it, and that refresh and
 * read must not interleave with another caller's. List results are built as new lists before the
 * lock is released.
 */
package valnonix.apps.libcommon.adblock.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import valnonix.apps.libcommon.adblock.filter.FilterList;
import valnonix.apps.libcommon.adblock.filter.FilterListCollection;
import valnonix.apps.libcommon.adblock.filter.RequestOptions;
import valnonix.apps.libcommon.log.Logger;

/**
 * this is an implementation class for the AdblockApi interface.
 * this is a thread safe singleton.
 */
public class AdblockEngine implements AdblockApi
{
  public static final String TAG = "a";

  /**
   * Both fields are public, so outside code that reads or changes ruleSet is only coordinated with
   * these methods if it also goes through lock.
   */
  public FilterListCollection ruleSet = new FilterListCollection();

  public ReadWriteLock lock = new ReentrantReadWriteLock();

  private static AdblockEngine instance;

  /**
   * The method is synchronized, so concurrent first calls still create a single instance, and the
   * private constructor makes this the only way to obtain one.
   */
  public static synchronized AdblockEngine getInstance()
  {
    if (instance == null)
    {
      instance = new AdblockEngine();
    }

    return instance;
  }

  private AdblockEngine()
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

  public final List<String> getFilterListKeys()
  {
    List<String> names;
    try
    {
      lock.readLock().lock();
      FilterListCollection rules = ruleSet;
      // The keys are copied into a fresh list sized to the number of filter lists, so the caller
      // can iterate it after the read lock is released.
      names = new ArrayList<String>(rules.filterLists.size());
      for (FilterList filterList : rules.filterLists)
      {
        names.add(filterList.key);
      }
    }
    finally
    {
      lock.readLock().unlock();
    }

    return names;
  }

  public final byte[] serialize()
  {
    try
    {
      // The initial buffer capacity is 6 * 1024 * 1024 = 6291456 bytes, and the stream grows past
      // it if the written rules need more.
      ByteArrayOutputStream bstream = new ByteArrayOutputStream(6 * 1024 * 1024);
      DataOutputStream dstream = new DataOutputStream(bstream);

      try
      {
        // The lock covers only the collection writing itself; copying the bytes out with
        // toByteArray happens after release.
        lock.readLock().lock();
        ruleSet.writeTo(dstream);
      }
      finally
      {
        lock.readLock().unlock();
      }

      return bstream.toByteArray();
    }
    catch (Exception e)
    {
      // Any failure while writing is logged with TAG and produces an empty array, so an empty
      // result means either that serialization failed or that nothing was written.
      Logger.error(TAG);
    }

    return new byte[] {};
  }
  
  @Override
  public final List<String> getExceptionRules(String url, String domain)
  {
    List<String> rules;
    try
    {
      lock.writeLock().lock();
      FilterListCollection collection = ruleSet;
      rules = new ArrayList<String>(2000);
      // updateIndex refreshes the per-page index for this url and domain, and its boolean result
      // is passed to every list's getExceptionSelectors.
      boolean genericHideWhitelisted = collection.updateIndex(url, domain);
      for (FilterList filterList : collection.filterLists)
      {
        rules.addAll(filterList.getExceptionSelectors(domain, genericHideWhitelisted));
      }
    }
    finally
    {
      lock.writeLock().unlock();
    }

    return rules;
  }

  @Override
  public final boolean shouldBlock(String url, RequestOptions opt, String pageUrl, String pageHost)
  {
    try
    {
      // With the exclusive lock, requests are matched one at a time, and each waits for any
      // readers holding the read lock.
      lock.writeLock().lock();
      
      return ruleSet.matchesRequest(url, opt, pageUrl, pageHost);      
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  @Override
  public final boolean isWhitelisted(String documentUrl, String domain)
  {
    try
    {
      // The shared enablement state is updated and read under the write lock, so concurrent
      // callers cannot interleave.
      lock.writeLock().lock();
     
      FilterListCollection rules = ruleSet;
      rules.index.update(documentUrl, domain, rules.filterLists);
      return rules.index.isDocumentWhitelisted();  
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  @Override
  public final boolean isElementHidingWhitelisted(String documentUrl, String domain)
  {
    try
    {
      lock.writeLock().lock();
      
      FilterListCollection rules = ruleSet;
      // The index is rebuilt for this page first, so both flags below read the state that this
      // update leaves.
      rules.index.update(documentUrl, domain, rules.filterLists);
      // Returns false only when the page has neither a $document nor an $elemhide whitelist entry.
      if (!rules.index.isDocumentWhitelisted() && !rules.index.isElemHideWhitelisted())
      {
        return false;
      }
      return true;
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  @Override
  public final List<String> getBlockingRules(String docHost, String docUrl)
  {
    List<String> rules;
    try
    {
      lock.writeLock().lock();
      
      FilterListCollection collection = ruleSet;
      // The list is presized to countCosmeticFilters() so appending each list's selectors does not
      // force repeated regrowth.
      rules = new ArrayList<String>(collection.countCosmeticFilters());
      boolean genericHideWhitelisted = collection.updateIndex(docHost, docUrl);
      for (FilterList filterList : collection.filterLists)
      {
        rules.addAll(filterList.getCosmeticSelectors(docUrl, genericHideWhitelisted));
      }
    }
    finally
    {
      lock.writeLock().unlock();
    }

    return rules;
  }
}
