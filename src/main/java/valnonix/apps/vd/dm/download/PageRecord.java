package valnonix.apps.vd.dm.download;

import java.util.Arrays;

import valnonix.apps.libcommon.objects.ObjectUtils;

/**
 * Equality and hash use only id and partId; offsets, lengths, timestamps and flags are ignored.
 */
public final class PageRecord {

  public long id = -1;
  public long partId = -1;
  public long offset;
  public long length;
  public long created;
  public long updated;
  public long flags;

  public PageRecord(long id, long partId, long offset, long length, long created, long updated,
                    long flags) {
    this.id = id;
    this.partId = partId;
    this.offset = offset;
    this.length = length;
    this.created = created;
    this.updated = updated;
    this.flags = flags;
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
    return Arrays.hashCode(new Object[]{id, partId});
  }
}
