package valnonix.apps.vd.dm.download.sort;

import java.util.Comparator;

import valnonix.apps.vd.dm.download2.DownloadItem;

public final class QueuedTimeComparator implements Comparator {
  @Override
  public final int compare(Object object1, Object object2) {
    // Newest first. The long difference is cast to int, so gaps beyond int range can overflow and
    // flip the sign.
    return (int) (((DownloadItem) object2).queuedTime - ((DownloadItem) object1).queuedTime);
  }
}
