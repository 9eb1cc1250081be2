/*
 * One domain entry of a rule's domain list. Matching is handed to DomainMatcher, and the domain
 * string alone defines equality, hashing and the stream form.
 */
package valnonix.apps.libcommon.adblock.filter;

import java.io.DataOutputStream;
import java.io.IOException;

import valnonix.apps.libcommon.adblock.matcher.DomainMatcher;
import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.serial.StreamWritable;

public final class DomainRule extends Object implements StreamWritable {
  private String domain;

  public DomainRule(String domain) {
    this.domain = domain;
  }

  public boolean matches(String url) {
    return DomainMatcher.matchesDomain(url, domain);
  }

  @Override
  public String toString() {
    return domain;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DomainRule that = (DomainRule) o;
    return ObjectUtils.equalsNullSafe(domain, that.domain);
  }

  @Override
  public int hashCode() {
    // Equal rules have equal domain strings, so hashing the string agrees with equals.
    return domain.hashCode();
  }

  @Override
  public void writeTo(DataOutputStream dos) throws IOException {
    // Written as a single UTF string; writeUTF throws UTFDataFormatException if the encoded form
    // exceeds 65535 bytes.
    dos.writeUTF(domain);
  }
}
