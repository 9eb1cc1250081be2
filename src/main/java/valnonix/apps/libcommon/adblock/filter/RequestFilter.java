/*
 * Holds the request-type and third-party options of one blocking rule, along with its domain and
 * anti-domain lists. matches tests a request's type bits, party and URL against these fields.
 * writeTo and read store the fields in one shared order.
 */
package valnonix.apps.libcommon.adblock.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import valnonix.apps.libcommon.adblock.persist.FilterListReader;
import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.serial.StreamWritable;

public final class RequestFilter implements StreamWritable {
  /**
   * options holds type bits of which a request must share at least one; antiOptions holds bits it
   * must share none of. Zero in either means no restriction.
   */
  public long options = 0;
  public long antiOptions = 0;
  /**
   * When non-zero, matches compares only this value against the request's whitelist type (plus the
   * domain lists) and ignores the other options.
   */
  public long whiteListOptions = 0;
  /**
   * null means the rule applies to first-party and third-party requests alike.
   */
  public Boolean thirdParty = null;
  /**
   * Both lists default to the shared EmptyDomains list, which means any domain. Adding to it
   * through one filter would change every filter still using the default.
   */
  public List<DomainRule> domains = EmptyDomains.list;
  public List<DomainRule> antiDomains = EmptyDomains.list;

  public RequestFilter() {
  }

  private RequestFilter(long options, long antiOptions, long whiteListOptions, Boolean thirdParty,
      List<DomainRule> domainList, List<DomainRule> antiDomainList) {
    this.options = options;
    this.antiOptions = antiOptions;
    this.whiteListOptions = whiteListOptions;
    this.thirdParty = thirdParty;
    domains = domainList;
    antiDomains = antiDomainList;
  }

  public boolean hasWhiteListOptions() {
    return whiteListOptions != 0;
  }

  public boolean matches(RequestOptions requestOptions, String url) {
    // A request carrying no type bits at all passes every type check; third-party and domains
    // still apply.
    if (requestOptions.types == 0 && requestOptions.whiteListType == 0) {
      return (thirdParty == null || thirdParty.booleanValue() == requestOptions.thirdParty)
          && RuleMatcher.matchesDomains(url, domains, antiDomains);
    }
    // For example, whiteListOptions 0b10 against a request whiteListType of 0b11 overlaps, so the
    // result depends only on the domain lists.
    if (whiteListOptions != 0) {
      return ((whiteListOptions & requestOptions.whiteListType) > 0 &&
          RuleMatcher.matchesDomains(url, domains, antiDomains));
    }
    // When generic filters are disabled for the page, a rule without domains cannot match.
    if (requestOptions.disableGenericFilters && domains.isEmpty()) {
      return false;
    }
    if (thirdParty != null && thirdParty.booleanValue() != requestOptions.thirdParty) {
      return false;
    }
    // For example, options 0b0101 against request types 0b0010 share no bit, so the rule fails;
    // antiOptions 0b0010 would likewise reject that request.
    if (options != 0 && (options & requestOptions.types) == 0) {
      return false;
    }
    if (antiOptions != 0 && (antiOptions & requestOptions.types) > 0) {
      return false;
    }
    return RuleMatcher.matchesDomains(url, domains, antiDomains);
  }

  @Override
  public String toString() {
    return "options: " + options
        + ", antiOptions: " + antiOptions
        + ", whiteListOptions: " + whiteListOptions
        + ", thirdParty: " + thirdParty
        + ", domainList: " + domains
        + ", antiDomainList: " + antiDomains;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RequestFilter that = (RequestFilter) o;
    return ObjectUtils.equalsNullSafe(options, that.options)
        && ObjectUtils.equalsNullSafe(antiOptions, that.antiOptions)
        && ObjectUtils.equalsNullSafe(whiteListOptions, that.whiteListOptions)
        && ObjectUtils.equalsNullSafe(thirdParty, that.thirdParty)
        && ObjectUtils.equalsNullSafe(domains, that.domains)
        && ObjectUtils.equalsNullSafe(antiDomains, that.antiDomains);
  }

  @Override
  public int hashCode() {
    // The domain lists are left out of the hash; equal filters still hash alike.
    return Arrays.hashCode(new Object[]{
        options, antiOptions, whiteListOptions, thirdParty
    });
  }

  @Override
  public void writeTo(DataOutputStream dos) throws IOException {
    dos.writeLong(options);
    dos.writeLong(antiOptions);
    dos.writeLong(whiteListOptions);
    // A presence flag precedes the value so that null survives the round trip, and read mirrors
    // this.
    if (thirdParty != null) {
      dos.writeBoolean(true);
      dos.writeBoolean(thirdParty);
    } else {
      dos.writeBoolean(false);
    }
    FilterListReader.writeList(dos, domains);
    FilterListReader.writeList(dos, antiDomains);
  }

  /**
   * Java evaluates arguments left to right, so these reads consume the fields in the order writeTo
   * wrote them.
   */
  public static RequestFilter read(DataInputStream dis) throws IOException {
    return new RequestFilter(dis.readLong(), dis.readLong(), dis.readLong(),
        dis.readBoolean() ? dis.readBoolean() : null,
        FilterListReader.readDomains(dis),
        FilterListReader.readDomains(dis));
  }

}
