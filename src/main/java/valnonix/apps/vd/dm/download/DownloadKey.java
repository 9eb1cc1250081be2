package valnonix.apps.vd.dm.download;

import java.util.Arrays;

import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.files.FilePaths;

/**
 * Identifies a download request by owner and job id; the url, counts and flags take no part in
 * equality or hashing.
 */
public final class DownloadKey {
  public long id = -1;
  public long fileId = -1;
  public String url;
  public String key;
  public String filePath;
  public long downloaded;
  public long size;
  public boolean resumeAllowed;
  public boolean finished;

  public DownloadKey(long id, long fileId, String url, String filePath, long downloaded,
                     long size,
                     boolean resumeAllowed, boolean finished) {
    this.id = id;
    this.fileId = fileId;
    this.url = url;
    this.downloaded = downloaded;
    this.size = size;
    this.resumeAllowed = resumeAllowed;
    this.finished = finished;
    this.key = FilePaths.getFileName(filePath);
    this.filePath = filePath;
  }

  public DownloadKey(long id, long fileId, String url, String filePath) {
    // Nothing downloaded, size -1 meaning unknown, not resumable, not finished.
    this(id, fileId, url, filePath, 0, -1, false, false);
  }

  public final String describe() {
    // Prints owner and job id with no separator between the job id and the trailing "f", e.g.
    // owner 3 and job 7 give "[3, 7f]".
    return "[" + id + ", " + fileId + "" + "f" + "]";
  }

  public final boolean hasSize() {
    // Only -1 means no size; any other value, including 0, counts as a known size.
    return size != -1;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DownloadKey key = (DownloadKey) o;
    return ObjectUtils.equalsNullSafe(id, key.id)
        && ObjectUtils.equalsNullSafe(fileId, key.fileId);
  }

  @Override
  public final int hashCode() {
    return Arrays.hashCode(new Object[]{id, fileId});
  }
}
