package valnonix.apps.vd.dm.download;

import java.io.Serializable;

import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.pinlock.HiddenFileNames;

/**
 * Serializable snapshot of one download; identity is the id alone, so two items with the same id
 * are equal whatever their other fields hold.
 */
public final class DownloadItem implements Serializable {

  public long id;
  public int state;
  public int errorCode;
  public String key;
  public String filePath;
  public String url;
  public long speed;
  public long downloaded;
  public long totalBytes;

  public DownloadItem(String filePath, String url) {
    // New items start with id -1, state 1 (queued), no error, and totalBytes -1 meaning the size
    // is unknown.
    this(-1, 1, 0, filePath, url, 0, 0, -1);
  }

  private DownloadItem(long id, int state, int errorCode, String filePath,
                      String url, long speed, long downloaded, long totalBytes) {
    this.id = id;
    this.state = state;
    this.errorCode = errorCode;
    this.url = url;
    this.speed = speed;
    this.downloaded = downloaded;
    this.totalBytes = totalBytes;
    // Called last so key is always derived from the path being stored.
    this.setFilePath(filePath);
  }

  public DownloadItem(long id, int state, int errorCode, String filePath,
                      String url, long downloaded, long totalBytes) {
    this(id, state, errorCode, filePath,
        url, 0, downloaded, totalBytes);
  }

  /**
   * Field-by-field copy through the private constructor, so speed is kept, unlike the
   * public seven-argument constructor which resets it to 0.
   */
  public final DownloadItem copy() {
    return new DownloadItem(id,
        state,
        errorCode,
        filePath,
        url,
        speed,
        downloaded,
        totalBytes);
  }

  /**
   * Keeps key in step with filePath; any later path change must go through here or key goes stale.
   */
  public final void setFilePath(String filePath) {
    this.key = HiddenFileNames.decodeName(FilePaths.getFileName(filePath));
    this.filePath = filePath;
  }

  public final boolean hasTotalBytes() {
    // -1 marks an unknown size; 0 counts as known.
    return totalBytes >= 0;
  }

  /**
   * State and error code are set together so a stale error code cannot survive a state change.
   */
  public final void setState(int state, int error) {
    this.state = state;
    this.errorCode = error;
  }

  public final boolean isCompleted() {
    return state == 8;
  }

  public final boolean isQueued() {
    return state == 1;
  }

  public final boolean isDownloading() {
    return state == 2;
  }

  public final boolean isWaiting() {
    return isQueued() || isDownloading();
  }

  public final boolean isStopped() {
    // Stopped covers completed (8) and failed (16) only; paused (4) is not stopped.
    return isCompleted() || isFailed();
  }

  public final boolean isPaused() {
    return state == 4;
  }

  public final boolean isFailed() {
    return state == 16;
  }

  /** Error 2005: stopped while the battery was low. */
  public final boolean isBatteryLow() {
    return isFailed() && errorCode == 2005;
  }

  /** Error 2004: stopped for a lost or disallowed connection. */
  public final boolean isConnectionLost() {
    return isFailed() && errorCode == 2004;
  }

  public final boolean isPermissionError() {
    return isFailed() && errorCode == 2006;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DownloadItem item = (DownloadItem) o;
    return ObjectUtils.equalsNullSafe(id, item.id);
  }

  @Override
  public final int hashCode() {
    // Truncates the long id to int; ids beyond int range can collide, which equals tolerates.
    return (int) id;
  }
}
