package valnonix.apps.vd.dm.download.sort;

import java.util.Comparator;

import valnonix.apps.vd.dm.download.DownloadKey;

public final class StartOffsetComparator implements Comparator {
  @Override
  public final int compare(Object object1, Object object2) {
    // Highest start offset first; the same int-cast overflow applies to large offset gaps.
    return (int) (((DownloadKey) object2).downloaded - ((DownloadKey) object1).downloaded);
  }
}
