/*
 * Wraps a Pools.Pool from the support library so that acquire falls back to a Factory when the
 * underlying pool is empty. On release, a Poolable object is marked released through its
 * Releasable, then the Resetter runs, then the object goes back to the underlying pool. On
 * acquire, that mark is cleared again, whether the object was reused or newly built. The public
 * create methods use a shared no-op resetter. createListPool keeps up to 20 ArrayLists and clears
 * each one when it is released.
 */
package com.library.core.util.pool;

import android.support.annotation.NonNull;
import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools
{
  private static final Resetter<Object> noOpResetter=new Resetter<Object>()
  {
    @Override
    public void reset(@NonNull Object object)
    {
      // Do nothing.
    }
  };

  @NonNull
  public static <T extends Poolable> Pools.Pool<T> create(@NonNull Factory<T> factory)
  {
    // The capacity is fixed at 150, and the backing store is a SimplePool, which does no locking
    // of its own, unlike the SynchronizedPool used by the sized overload.
    return create(new Pools.SimplePool<T>(150),factory);
  }

  @NonNull
  public static <T extends Poolable> Pools.Pool<T> create(int size,@NonNull Factory<T> factory)
  {
    return create(new Pools.SynchronizedPool<T>(size),factory);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  private static <T extends Poolable> Pools.Pool<T> create(@NonNull Pools.Pool<T> pool,@NonNull Factory<T> factory)
  {
    // The no-op resetter never touches its argument, so one shared instance can serve every T; the
    // double cast through a wildcard gets it past generic type checking.
    return createPool(pool,factory,(Resetter<T>)(Resetter<?>)noOpResetter);
  }

  @NonNull
  private static <T> Pools.Pool<T> createPool(@NonNull Pools.Pool<T> pool,@NonNull Factory<T> factory,@NonNull Resetter<T> resetter)
  {
    return new FactoryPool<>(pool,factory,resetter);
  }

  @NonNull
  public static <T> Pools.Pool<List<T>> createListPool()
  {
    return createPool(new Pools.SynchronizedPool<List<T>>(20),new Factory<List<T>>()
    {
      @Override
      @NonNull
      public List<T> newInstance()
      {
        return new ArrayList<>();
      }
    },new Resetter<List<T>>()
    {
      @Override
      public void reset(@NonNull List<T> object)
      {
        // Clearing on release means an acquired list starts empty, whether it is new or reused.
        object.clear();
      }
    });
  }

  public interface Factory<T>
  {
    T newInstance();
  }

  public interface Resetter<T>
  {
    void reset(@NonNull T object);
  }

  public interface Poolable
  {
    @NonNull
    Releasable getReleasable();
  }

  static final class FactoryPool<T> implements Pools.Pool<T>
  {
    private final Pools.Pool<T> pool;

    private final Factory<T> factory;

    private final Resetter<T> resetter;

    FactoryPool(@NonNull Pools.Pool<T> pool,@NonNull Factory<T> factory,@NonNull Resetter<T> resetter)
    {
      this.pool=pool;
      this.factory=factory;
      this.resetter=resetter;
    }

    @Override
    public T acquire()
    {
      // Reuse comes first; a new instance is built only when the pool is empty, and only that case
      // is logged, at verbose level.
      T result=pool.acquire();
      if (result==null)
      {
        result=factory.newInstance();
        if (Log.isLoggable(TAG,Log.VERBOSE))
        {
          Log.v(TAG, new StringBuilder("Created new ").append(result.getClass()).toString());
        }
      }
      // The mark is cleared on every acquire, so ensureNotReleased passes until the object is
      // released again.
      if (result instanceof Poolable)
      {
        ((Poolable)result).getReleasable().setReleased(false);
      }
      return result;
    }

    @Override
    public boolean release(@NonNull T object)
    {
      // The released mark is set before the reset and before the return to the pool, so a caller
      // still holding the object gets an exception from ensureNotReleased.
      if (object instanceof Poolable)
      {
        ((Poolable)object).getReleasable().setReleased(true);
      }
      resetter.reset(object);
      // The result is whatever the underlying pool returns, which is false when the pool is full;
      // in that case the object is not kept.
      return pool.release(object);
    }
  }

  private final static String TAG="FactoryPools";
}
