package valnonix.apps.vd.dm.download.sort;

import java.util.Comparator;

import valnonix.apps.vd.dm.download.DownloadKey;

/**
 * This is a raw Comparator. Any element that is not a DownloadKey throws ClassCastException.
 */
public final class PartDownloadedComparator implements Comparator {
  @Override
  public final int compare(Object object1, Object object2) {
    // Most downloaded first; the int cast can overflow for very large gaps.
    return (int) (((DownloadKey) object2).downloaded - ((DownloadKey) object1).downloaded);
  }
}
