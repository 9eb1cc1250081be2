/*
 * Holds one subscription: its metadata plus three rule lists (blocking rules, cosmetic selector
 * rules and whitelist entries). Callers fill the lists through the add methods, bracketed by
 * ensureCapacity and trimToSize. Selector lookups then pick the cosmetic or exception selectors
 * that apply to a page URL. writeTo stores everything in a fixed order through FilterListReader.
 */
package valnonix.apps.libcommon.adblock.filter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.adblock.persist.FilterListReader;
import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.serial.StreamWritable;

public final class FilterList implements StreamWritable {
  public boolean valid = false;
  /**
   * Identifies the list within a FilterListCollection, where addOrReplace and indexOfFilterList
   * compare it with equals.
   */
  public String key = "";
  public String title = "";
  public String homepage = "";
  public long expireTime = 0L;
  public String redirectUrl = "";
  public String checksum = "";
  /**
   * Stays -1 unless a version is passed to the full constructor.
   */
  public long version = -1L;
  /**
   * Package-private so FilterListCollection can scan and count the rules directly.
   */
  ArrayList<FilterRule> matchingFilters = new ArrayList<>();
  ArrayList<DomainSelectorRule> cosmeticFilters = new ArrayList<>();
  ArrayList<FilterEntry> whiteListFilters = new ArrayList<>();

  private FilterList(boolean isValid, String key) {
    valid = isValid;
    this.key = key;
  }

  /**
   * Keeps the given lists without copying, so later add calls also change the caller's lists.
   */
  public FilterList(boolean isValid, String key, String title, String homepage, long expireTime,
      String redirectUrl, String checksum, long version, ArrayList<FilterRule> matchingFilters,
      ArrayList<DomainSelectorRule> cosmeticFilters, ArrayList<FilterEntry> whiteListFilters) {
    valid = isValid;
    this.key = key;
    this.title = title;
    this.homepage = homepage;
    this.expireTime = expireTime;
    this.redirectUrl = redirectUrl;
    this.checksum = checksum;
    this.version = version;
    this.matchingFilters = matchingFilters;
    this.cosmeticFilters = cosmeticFilters;
    this.whiteListFilters = whiteListFilters;
  }

  /**
   * Sets only valid and key. The metadata keeps its field defaults (empty strings, zero expiry,
   * version -1), and all three rule lists start empty and mutable.
   */
  public static FilterList createValid(String key) {
    return new FilterList(true, key);
  }

  public static FilterList createInvalid(String key) {
    return new FilterList(false, key);
  }

  /**
   * Returns false for both null and empty, so callers need no separate null check.
   */
  public boolean hasRedirectUrl() {
    return redirectUrl != null && !redirectUrl.isEmpty();
  }

  public void addMatchingFilter(FilterRule rule) {
    matchingFilters.add(rule);
  }

  public void addCosmeticFilter(DomainSelectorRule rule) {
    cosmeticFilters.add(rule);
  }

  public void addWhiteListFilter(FilterEntry rule) {
    whiteListFilters.add(rule);
  }

  /**
   * Keeps non-exception rules whose domains match url, in list order and with duplicates kept.
   * When stripSpecialFilters is true, rules with an empty domain list are dropped as well. For
   * example, a rule with domains [x] that matches url is kept, while a rule without domains is
   * kept only when stripping is off.
   */
  public List<String> getCosmeticSelectors(String url, boolean stripSpecialFilters) {
    List<String> selectors = new ArrayList<>(cosmeticFilters.size());
    for (DomainSelectorRule f : cosmeticFilters) {
      if (f.exception || isStrippedGenericRule(f, stripSpecialFilters) || !f.matches(url)) {
        continue;
      }
      selectors.add(f.selector);
    }
    return selectors;
  }

  /**
   * Mirror of getCosmeticSelectors that keeps only exception rules, under the same generic-rule
   * and domain checks.
   */
  public List<String> getExceptionSelectors(String url, boolean stripSpecialFilters) {
    List<String> selectors = new ArrayList<>(2000);
    for (DomainSelectorRule f : cosmeticFilters) {
      if (!f.exception || isStrippedGenericRule(f, stripSpecialFilters) || !f.matches(url)) {
        continue;
      }
      selectors.add(f.selector);
    }
    return selectors;
  }

  /**
   * True only for a rule without domains when stripping is requested.
   */
  private static boolean isStrippedGenericRule(
      DomainSelectorRule currentSelectorRule, boolean stripSpecialFilters) {
    return currentSelectorRule.isDomainListEmpty() && stripSpecialFilters;
  }

  /**
   * Preallocates room for 50,000 entries per list before bulk adding; trimToSize releases the
   * unused room once adding is done.
   */
  public void ensureCapacity() {
    matchingFilters.ensureCapacity(50_000);
    cosmeticFilters.ensureCapacity(50_000);
    whiteListFilters.ensureCapacity(50_000);
  }

  public void trimToSize() {
    matchingFilters.trimToSize();
    cosmeticFilters.trimToSize();
    whiteListFilters.trimToSize();
  }

  /**
   * Builds a header with rule counts and metadata, then lists each non-empty rule list with one
   * rule per indented line.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(4096);
    sb.append("matchingFilters count: ");
    sb.append(matchingFilters.size());
    sb.append(", ");
    sb.append("cosmeticFilters count: ");
    sb.append(cosmeticFilters.size());
    sb.append(", ");
    sb.append("metadata: ");
    sb.append("isValid: ");
    sb.append(valid);
    sb.append(", ");
    sb.append("title: ");
    sb.append(title);
    sb.append(", ");
    sb.append("homepage: ");
    sb.append(homepage);
    sb.append(", ");
    sb.append("expireTime: ");
    sb.append(expireTime);
    sb.append(", ");
    sb.append("redirectUrl: ");
    sb.append(redirectUrl);
    sb.append(", ");
    sb.append("checksum: ");
    sb.append(checksum);
    sb.append(", ");
    sb.append("version: ");
    sb.append(version);
    if (matchingFilters.size() > 0) {
      sb.append("\nMatching filters:\n");
      for (FilterRule f : matchingFilters) {
        sb.append("   ");
        sb.append(f.toString());
        sb.append("\n");
      }
    }
    if (cosmeticFilters.size() > 0) {
      sb.append("\nCosmetic filters:\n");
      for (DomainSelectorRule f : cosmeticFilters) {
        sb.append("   ");
        sb.append(f.toString());
        sb.append("\n");
      }
    }
    if (whiteListFilters.size() > 0) {
      sb.append("\nWhiteList filters:\n");
      for (FilterEntry f : whiteListFilters) {
        sb.append("   ");
        sb.append(f.toString());
        sb.append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * Compares every field except key; hashCode leaves key out too, so equal lists hash alike.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FilterList that = (FilterList) o;
    return ObjectUtils.equalsNullSafe(valid, that.valid)
        && ObjectUtils.equalsNullSafe(title, that.title)
        && ObjectUtils.equalsNullSafe(homepage, that.homepage)
        && ObjectUtils.equalsNullSafe(expireTime, that.expireTime)
        && ObjectUtils.equalsNullSafe(redirectUrl, that.redirectUrl)
        && ObjectUtils.equalsNullSafe(checksum, that.checksum)
        && ObjectUtils.equalsNullSafe(version, that.version)
        && ObjectUtils.equalsNullSafe(matchingFilters, that.matchingFilters)
        && ObjectUtils.equalsNullSafe(cosmeticFilters, that.cosmeticFilters)
        && ObjectUtils.equalsNullSafe(whiteListFilters, that.whiteListFilters);
  }

  @Override
  public int hashCode() {
    // Only title is hashed; equal lists have equal titles, so this agrees with equals.
    return ObjectUtils.hashCodeNullSafe(title);
  }

  @Override
  public void writeTo(DataOutputStream dos) throws IOException {
    // The stream layout is valid, key, title, homepage, expireTime, redirectUrl, checksum and
    // version, then the three rule lists. key is written even though equals ignores it. A null
    // string field makes writeUTF throw NullPointerException.
    dos.writeBoolean(valid);
    dos.writeUTF(key);
    dos.writeUTF(title);
    dos.writeUTF(homepage);
    dos.writeLong(expireTime);
    dos.writeUTF(redirectUrl);
    dos.writeUTF(checksum);
    dos.writeLong(version);
    FilterListReader.writeList(dos, matchingFilters);
    FilterListReader.writeList(dos, cosmeticFilters);
    FilterListReader.writeList(dos, whiteListFilters);
  }

}
