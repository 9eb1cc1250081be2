/*
 * An ordered set of filter lists, one per key, plus a DomainState index holding per-page whitelist
 * flags. updateIndex and matchesRequest refresh the index for a page before reading its flags, and
 * addOrReplace resets the index whenever the lists change. Only filterLists is serialized; read
 * builds a new collection with a fresh index.
 */
package valnonix.apps.libcommon.adblock.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.adblock.persist.FilterListReader;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.serial.StreamWritable;

public class FilterListCollection implements StreamWritable {
  private static final String TAG = "f";

  /**
   * Public and mutable; changing it directly skips the index reset that addOrReplace performs.
   */
  public List<FilterList> filterLists;
  /**
   * writeTo never writes this field, and each constructor creates a new one, so a collection built
   * by read starts with a fresh index.
   */
  public transient DomainState index;

  public FilterListCollection() {
    this(new ArrayList<FilterList>());
  }

  private FilterListCollection(List<FilterList> filterLists) {
    this.filterLists = filterLists;
    this.index = new DomainState();
  }

  /**
   * A list whose key already exists replaces the old one in place, keeping its position in
   * matchesRequest's scan; otherwise the list is appended.
   */
  public final void addOrReplace(FilterList list) {
    int i = indexOfFilterList(list.key);
    if (i != -1) {
      filterLists.set(i, list);
    } else {
      filterLists.add(list);
    }
    // The index is updated from filterLists, so it is reset after any change to them.
    index.reset();
  }

  /**
   * Sums the cosmetic rules of all lists into an int.
   */
  public final int countCosmeticFilters() {
    int count = 0;
    for (FilterList f : filterLists) {
      count += f.cosmeticFilters.size();
    }
    return count;
  }

  public final boolean containsFilterList(String key) {
    return indexOfFilterList(key) != -1;
  }

  public final boolean hasFilterLists() {
    return filterLists.size() > 0;
  }

  public final void logStats(String name) {
    long cosmeticFilterCount = 0;
    long matchingFilterCount = 0;
    long whiteListFilterCount = 0;
    for (FilterList f : filterLists) {
      cosmeticFilterCount += f.cosmeticFilters.size();
      matchingFilterCount += f.matchingFilters.size();
      whiteListFilterCount += f.whiteListFilters.size();
    }
    new StringBuilder("Filter stats for ").append(name).append(":\nCosmetic filters: ").append(cosmeticFilterCount)
        .append("\nMatching filters: ").append(matchingFilterCount)
        .append("\nWhiteList filters: ").append(whiteListFilterCount).append("\n");
    Logger.log(TAG);
  }

  /**
   * Updates the index for url and sourceUrl, then returns its generic-hide whitelist flag.
   */
  public final boolean updateIndex(String url, String sourceUrl) {
    index.update(url, sourceUrl, filterLists);
    return index.isGenericHideWhitelisted();
  }

  /**
   * Scans each rule of each list in order and stops at the first matching exception. A request is
   * blocked only if some non-exception rule matches and no exception rule matches anywhere. Rule
   * order across lists therefore does not change the result: a blocking rule in the first list
   * plus a matching exception in the second still returns false.
   */
  public final boolean matchesRequest(String url,
      RequestOptions options, String pageUrl, String pageHost) {
    Request r = new Request(url, options, pageUrl, pageHost);
    MatchFlags flags = new MatchFlags();
    // The index is updated with the page URL and host rather than the request URL, so its flags
    // describe the page.
    index.update(r.pageUrl, r.pageHost, filterLists);
    // A $genericblock whitelist entry for this page turns off generic filters, so only rules with domain lists
    // can block.
    if (index.isGenericBlockWhitelisted()) {
      r.options.disableGenericFilters = true;
    }
    for (int i = 0; i < filterLists.size() && !flags.excepted; i++) {
      FilterList list = filterLists.get(i);
      for (int j = 0; j < list.matchingFilters.size() && !flags.excepted; j++) {
        FilterRule f = list.matchingFilters.get(j);
        // Once blocked is true, further non-exception rules are not tested; only exception rules
        // still need checking.
        if (!flags.blocked && !f.isException && f.matches(r)) {
          flags.blocked = true;
        }
        if (!flags.excepted && f.isException && f.matches(r)) {
          flags.excepted = true;
        }
      }
    }
    return flags.blocked && !flags.excepted;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(filterLists.size() * 4096);
    for (int i = 0; i < filterLists.size(); i++) {
      sb.append("FilterSet#")
          .append(i + 1)
          .append(": ")
          .append(filterLists.get(i));
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FilterListCollection that = (FilterListCollection) o;
    // Equality and hashing use only filterLists; the index is ignored.
    return ObjectUtils.equalsNullSafe(filterLists, that.filterLists);
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hashCodeNullSafe(filterLists);
  }

  @Override
  public final void writeTo(DataOutputStream dos) throws IOException {
    FilterListReader.writeList(dos, filterLists);
  }

  /**
   * Reads the lists written by writeTo and wraps them in a new collection with a fresh index.
   */
  public static FilterListCollection read(DataInputStream dis) throws IOException {
    return new FilterListCollection(FilterListReader.readFilterLists(dis));
  }

  /**
   * Linear search by key using equals; returns the first match, or -1 when the key is absent.
   */
  public final int indexOfFilterList(String key) {
    for (int i = 0; i < filterLists.size(); i++) {
      if (filterLists.get(i).key.equals(key)) {
        return i;
      }
    }
    return -1;
  }

}
