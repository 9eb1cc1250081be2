/*
 * Equality and hashing that accept null: two nulls are equal, and null hashes to 0.
 */
package valnonix.apps.libcommon.objects;

public final class ObjectUtils
{
  public static boolean equalsNullSafe(Object a,Object b)
  {
    if (a==null)
    {
      return b==null;
    }
    return a.equals(b);
  }

  public static int hashCodeNullSafe(Object o)
  {
    return o==null ? 0 : o.hashCode();
  }
}
