/*
 * Copies sets and computes differences without changing the argument sets.
 */
package valnonix.apps.libcommon.collections;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public final class SetUtils {
  public static <Type> Set<Type> difference(Set<Type> base, Set<Type> other) {
    Set<Type> result = copy(base);
    // Example: {1,2,3} minus {2,4} gives {1,3}.
    result.removeAll(other);
    return result;
  }

  public static <Type> Set<Type> copy(Set<Type> base) {
    // A TreeSet copy keeps its comparator and order; any other set becomes a plain HashSet.
    if (base instanceof TreeSet)
      return new TreeSet<Type>((TreeSet<Type>) base);
    return new HashSet<Type>(base);
  }
}
