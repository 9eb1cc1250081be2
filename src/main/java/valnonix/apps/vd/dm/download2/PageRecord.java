package valnonix.apps.vd.dm.download2;

import java.util.Arrays;

import valnonix.apps.libcommon.objects.ObjectUtils;

/**
 * Equality and hash use only id and pageCount; offsets, lengths, timestamps and flags are ignored.
 */
public final class PageRecord {

  public long id = -1;
  public long pageCount = -1;
  public long offset;
  public long length;
  public long created;
  public long updated;
  public long flags;

  public PageRecord(long id, long pageCount, long offset, long length, long created, long updated,
                    long flags) {
    this.id = id;
    this.pageCount = pageCount;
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
        && ObjectUtils.equalsNullSafe(pageCount, that.pageCount);
  }

  public final String describe() {
    // E.g. id 5 and pageCount 2 give "[5, 2p]".
    return "[" + id + ", " + pageCount + "" + "p" + "]";
  }

  @Override
  public final int hashCode() {
    return Arrays.hashCode(new Object[]{id, pageCount});
  }
}
