/*
 * Carries the released flag that FactoryPool sets on release and clears on acquire. The private
 * constructor means only the nested ReleasableImpl can extend it, and ensureNotReleased throws
 * IllegalStateException once the flag is set.
 */
package com.library.core.util.pool;

public abstract class Releasable
{
  private Releasable()
  {
  }

  abstract void setReleased(boolean isReleased);

  public abstract void ensureNotReleased();

  public final static class ReleasableImpl extends Releasable
  {
    /**
     * The field is volatile, so a release on one thread is visible to ensureNotReleased checks
     * made on another.
     */
    private volatile boolean released;

    public ReleasableImpl()
    {
    }

    @Override
    public void ensureNotReleased()
    {
      if (released)
      {
        throw new IllegalStateException("Already released");
      }
    }

    @Override
    public void setReleased(boolean isReleased)
    {
      released=isReleased;
    }
  }
}
