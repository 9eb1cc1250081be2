/*
 * An element-hiding rule made of a selector string, domain and anti-domain lists, and an exception
 * flag. FilterList reads the package-private fields directly to choose which selectors apply to a
 * page, and writeTo stores them through FilterListReader.
 */
package valnonix.apps.libcommon.adblock.filter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import valnonix.apps.libcommon.adblock.persist.FilterListReader;
import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.serial.StreamWritable;

public final class DomainSelectorRule implements StreamWritable {
  /**
   * Package-private so FilterList can read the fields directly: getExceptionSelectors returns
   * exception rules and getCosmeticSelectors returns the rest.
   */
  boolean exception;
  String selector;
  private List<DomainRule> domains;
  private List<DomainRule> antiDomains;

  public DomainSelectorRule(String selector, List<DomainRule> domainList, List<DomainRule> antiDomainList,
      boolean isException) {
    this.selector = selector;
    domains = domainList;
    antiDomains = antiDomainList;
    exception = isException;
  }

  /**
   * Matches when domains is empty or one of its entries matches url, and no antiDomains entry
   * matches. For example, domains [a] with antiDomains [b] match a page that matches a but not b.
   */
  public boolean matches(String url) {
    return RuleMatcher.matchesDomains(url, domains, antiDomains);
  }

  /**
   * An empty domain list marks a generic rule, which FilterList drops when stripSpecialFilters is
   * set.
   */
  public boolean isDomainListEmpty() {
    return domains.isEmpty();
  }

  @Override
  public String toString() {
    return "selector: " + selector
        + ", domainList: " + domains
        + ", antiDomainList: " + antiDomains
        + ", isException: " + exception;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DomainSelectorRule that = (DomainSelectorRule) o;
    return ObjectUtils.equalsNullSafe(selector, that.selector)
        && ObjectUtils.equalsNullSafe(domains, that.domains)
        && ObjectUtils.equalsNullSafe(antiDomains, that.antiDomains)
        && ObjectUtils.equalsNullSafe(exception, that.exception);
  }

  @Override
  public int hashCode() {
    // Only selector is hashed. Equal rules share a selector, so this stays consistent with equals;
    // rules with the same selector collide.
    return selector.hashCode();
  }

  @Override
  public void writeTo(DataOutputStream dos) throws IOException {
    // This field order (selector, domains, antiDomains, exception) is the stream layout, and a
    // reader must consume the fields in the same order.
    dos.writeUTF(selector);
    FilterListReader.writeList(dos, domains);
    FilterListReader.writeList(dos, antiDomains);
    dos.writeBoolean(exception);
  }
}
