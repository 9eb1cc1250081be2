/*
 * Matches hosts against domain suffixes on label boundaries, and builds a third-party test on top
 * of that match.
 */
package valnonix.apps.libcommon.adblock.matcher;

public final class DomainMatcher
{

  /**
   * For example, ads.example.com matches the filter example.com because the character before the
   * suffix is '.', while badexample.com does not match.
   */
  public static boolean matchesDomain(String canonicalHost, String domainFilter)
  {
    if (!canonicalHost.endsWith(domainFilter))
    {
      return false;
    }

    if (canonicalHost.length() == domainFilter.length())
    {
      return true;
    }

    // Prevent matching of non-subdomains.
    return canonicalHost.charAt(canonicalHost.length() - domainFilter.length() - 1) == '.';
  }

  public static boolean isThirdParty(String host, String domain)
  {
    if (!matchesDomain(host, domain))
    {
      return true;
    }

    // Dots are counted only in the part of host before domain, stopping at two: a.b.example.com
    // against example.com gives two (true), while ads.example.com gives one (false).
    int fromIndex = host.length() - domain.length();
    int count = 0;

    for (int index = 0; index < fromIndex; index++)
    {
      if (host.charAt(index) == '.')
      {
        if (++count >= 2)
        {
          break;
        }
      }
    }

    return count >= 2;
  }
}
