package valnonix.apps.libcommon.adblock.filter;

import java.util.List;

public final class RuleMatcher {
  /**
   * Tests if pattern matches.
   *
   * @param patterns Pattern to check
   * @param anchor   Anchor options
   * @param url      URL to match against
   * @return {@code true} if the pattern matches,
   * {@code false} otherwise
   */
  public static boolean matchesPattern(List<FilterPattern> patterns, AnchorType anchor, String url) {
    // No patterns means the rule places no URL constraint.
    if (patterns.isEmpty()) {
      return true;
    }

    int urlIdx = 0;
    boolean rightAnchor = false;
    boolean pDomainMatch;
    // Left anchoring requires the first pattern at offset 0; the rest are then searched after it.
    if (anchor.ordinal() == AnchorType.LeftAnchored.ordinal()
        || anchor.ordinal() == AnchorType.LeftRightAnchored.ordinal()) {
      // Handle left-anchoring.
      pDomainMatch = false;
      if (patterns.get(0).hasSeparatorPlaceholder) {
        // Pattern has separator placeholder, so manually check the chars.
        String targ = patterns.get(0).pattern;
        if (urlIdx + targ.length() <= url.length()) {
          pDomainMatch = true;
          for (int j = 0; pDomainMatch && j < targ.length(); j++) {
            if (!PatternMatcher.charMatches(url.charAt(j + urlIdx), targ.charAt(j))) {
              pDomainMatch = false;
            }
          }
        }
      } else {
        pDomainMatch = url.startsWith(patterns.get(0).pattern, urlIdx);
      }
      if (!pDomainMatch) {
        return false;
      }
      // We want to restart search with the second pattern.
      urlIdx += patterns.get(0).pattern.length();
      pDomainMatch = true;
    } else if (anchor.ordinal() == AnchorType.DomainAnchored.ordinal()
        || anchor.ordinal() == AnchorType.DomainRightAnchored.ordinal()) {
      // Handle domain-anchoring.
      pDomainMatch = false;
      // Initial substring must be within domain.
      int domainEnd;
      // The domain starts after "://", or at 0 when there is no scheme.
      domainEnd = url.indexOf("://");
      if (domainEnd == -1) {
        domainEnd = 0;
      } else {
        domainEnd += "://".length();
      }
      int domainStart = domainEnd;
      domainEnd = PatternMatcher.indexOfPattern(url, patterns.get(0), domainEnd);
      int n;
      // The match must start at the host start or just after a dot. E.g. "ads.com" matches
      // "x.ads.com" but not "badads.com".
      if (domainEnd != -1 && (domainEnd == domainStart || url.charAt(domainEnd - 1) == '.')) {
        // Host ends at the first '/' or ':'; the match must begin before that.
        for (n = domainStart; n < url.length(); n++) {
          if (url.charAt(n) == '/' || url.charAt(n) == ':') {
            break;
          }
        }
        if (n >= url.length()) {
          n = url.length();
        }
        if (domainEnd < n) {
          pDomainMatch = true;
        }
      }
      if (pDomainMatch) {
        // Match; change urlIdx to only check after the initial pattern.
        urlIdx = domainEnd + patterns.get(0).pattern.length();
      } else {
        return false;
      }
      pDomainMatch = true;
    } else {
      pDomainMatch = false;
    }
    if (anchor.ordinal() == AnchorType.RightAnchored.ordinal()
        || anchor.ordinal() == AnchorType.LeftRightAnchored.ordinal()
        || anchor.ordinal() == AnchorType.DomainRightAnchored.ordinal()) {
      // Handle right-anchoring.
      rightAnchor = true;
    }

    // Iterate through each pattern in the rule.
    int start = 0;
    // With an anchored first pattern already consumed, the loop starts from the second one.
    if (pDomainMatch) {
      // If the rule was left or domain anchored, we must skip the first pattern.
      start = 1;
    }
    // Patterns must occur in order, without overlap, each searched after the previous match ends.
    for (int j = start; j < patterns.size(); j++) {
      int matchIdx = PatternMatcher.indexOfPattern(url, patterns.get(j), urlIdx);
      if (matchIdx == -1) {
        return false;
      }
      urlIdx = matchIdx + patterns.get(j).pattern.length();
    }
    // Right anchoring requires the last pattern to end exactly at the URL end.
    if (rightAnchor && urlIdx != url.length()) {
      // The entire pattern must be consumed if right-anchored.
      return false;
    }
    return true;
  }

  /**
   * Passes if any domain matches (or none are listed) and no anti-domain matches.
   */
  public static boolean matchesDomains(String url,
      List<DomainRule> domains, List<DomainRule> antiDomains) {
    return (domains.isEmpty() || anyDomainMatches(url, domains))
        && (antiDomains.isEmpty() || !anyDomainMatches(url, antiDomains));
  }

  private static boolean anyDomainMatches(String url, List<DomainRule> domains) {
    for (DomainRule d : domains) {
      if (d.matches(url)) {
        return true;
      }
    }
    return false;
  }
}
