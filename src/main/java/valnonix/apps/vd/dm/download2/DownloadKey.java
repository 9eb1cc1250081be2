package valnonix.apps.vd.dm.download2;

import java.util.Arrays;

import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.l.FilePaths;

/**
 * Identifies a download request by owner and job id; the url, offsets and flags take no part in
 * equality or hashing.
 */
public final class DownloadKey {
  public long ownerId = -1;
  public long jobId = -1;
  public String tag;
  public String key;
  public String url;
  public long startOffset;
  public long endOffset;
  public boolean partial;
  public boolean locked;

  public DownloadKey(long ownerId, long jobId, String tag, String url, long from,
                     long to,
                     boolean partial, boolean locked) {
    this.ownerId = ownerId;
    this.jobId = jobId;
    this.tag = tag;
    this.startOffset = from;
    this.endOffset = to;
    this.partial = partial;
    this.locked = locked;
    this.key = FilePaths.getFileName(url);
    this.url = url;
  }

  public DownloadKey(long ownerId, long jobId, String tag, String url) {
    // Open range: start at 0, end -1 meaning no end offset, not partial, not locked.
    this(ownerId, jobId, tag, url, 0, -1, false, false);
  }

  public final String describe() {
    // Prints owner and job id with no separator between the job id and the trailing "f", e.g.
    // owner 3 and job 7 give "[3, 7f]".
    return "[" + ownerId + ", " + jobId + "" + "f" + "]";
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
    return ObjectUtils.equalsNullSafe(ownerId, key.ownerId)
        && ObjectUtils.equalsNullSafe(jobId, key.jobId);
  }

  @Override
  public final int hashCode() {
    return Arrays.hashCode(new Object[]{ownerId, jobId});
  }
}
