/*
 * Holds the position and size figures of one chunk of a part as plain public mutable fields, and
 * identifies it by the pair id and partId alone.
 */
package valnonix.apps.vd.dm.download;

import java.util.Arrays;

import valnonix.apps.libcommon.objects.ObjectUtils;

/**
 * Equality and hash use only id and partId; chunk positions, sizes and counts are ignored.
 */
public final class PageRecord {

  /**
   * The -1 defaults never survive construction, because the only constructor assigns every field.
   */
  public long id = -1;
  public long partId = -1;
  public long chunkStart;
  public long chunkPos;
  public long chunkSize;
  public long nextChunkOff;
  public long downloaded;

  public PageRecord(long id, long partId, long chunkStart, long chunkPos, long chunkSize, long nextChunkOff,
                    long downloaded) {
    this.id = id;
    this.partId = partId;
    this.chunkStart = chunkStart;
    this.chunkPos = chunkPos;
    this.chunkSize = chunkSize;
    this.nextChunkOff = nextChunkOff;
    this.downloaded = downloaded;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PageRecord that = (PageRecord) o;
    return ObjectUtils.equalsNullSafe(id, that.id)
        && ObjectUtils.equalsNullSafe(partId, that.partId);
  }

  public final String describe() {
    // E.g. id 5 and partId 2 give "[5, 2p]".
    return "[" + id + ", " + partId + "" + "p" + "]";
  }

  @Override
  public final int hashCode() {
    // Boxes both longs into an array hash, so two records with the same id and partId hash alike
    // whatever their chunk values.
    return Arrays.hashCode(new Object[]{id, partId});
  }
}
