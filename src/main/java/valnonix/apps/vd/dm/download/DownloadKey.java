package valnonix.apps.vd.dm.download;

import java.util.Arrays;

import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.files.FilePaths;

/**
 * Identifies a download request by owner and job id; the url, offsets and flags take no part in
 * equality or hashing.
 */
public final class DownloadKey {
  public long id = -1;
  public long fileId = -1;
  public String url;
  public String key;
  public String filePath;
  public long startOffset;
  public long endOffset;
  public boolean partial;
  public boolean locked;

  public DownloadKey(long id, long fileId, String url, String filePath, long from,
                     long to,
                     boolean partial, boolean locked) {
    this.id = id;
    this.fileId = fileId;
    this.url = url;
    this.startOffset = from;
    this.endOffset = to;
    this.partial = partial;
    this.locked = locked;
    this.key = FilePaths.getFileName(filePath);
    this.filePath = filePath;
  }

  public DownloadKey(long id, long fileId, String url, String filePath) {
    // Open range: start at 0, end -1 meaning no end offset, not partial, not locked.
    this(id, fileId, url, filePath, 0, -1, false, false);
  }

  public final String describe() {
    // Prints owner and job id with no separator between the job id and the trailing "f", e.g.
    // owner 3 and job 7 give "[3, 7f]".
    return "[" + id + ", " + fileId + "" + "f" + "]";
  }

  public final boolean hasEnd() {
    // Only -1 means no end; any other value, including 0, counts as a set end.
    return endOffset != -1;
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
