package valnonix.apps.vd.dm.download.sort;

import java.util.Comparator;

import valnonix.apps.vd.dm.download.DownloadItem;

/**
 * This is a raw Comparator. Any element that is not a DownloadItem throws ClassCastException.
 */
public final class DownloadedComparator implements Comparator {
  @Override
  public final int compare(Object object1, Object object2) {
    // Largest value first, compared as longs so large gaps cannot overflow.
    return Long.compare(((DownloadItem) object2).downloaded, ((DownloadItem) object1).downloaded);
  }
}
