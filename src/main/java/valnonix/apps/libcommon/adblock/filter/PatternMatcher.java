package valnonix.apps.libcommon.adblock.filter;

/**
 * Pattern matching.
 */
public final class PatternMatcher {
  /**
   * Find the index of a pattern.
   *
   * @param url     URL to search in
   * @param p       Pattern rule
   * @param fromIdx offset to start search from
   * @return index where pattern was found, or -1
   * @see String#indexOf(String, int)
   */
  public static int indexOfPattern(String url, FilterPattern p, int fromIdx) {
    if (!p.hasSeparatorPlaceholder) {
      return url.indexOf(p.pattern, fromIdx);
    }
    // Mirrors String.indexOf: an empty pattern matches at the end, and a negative offset is
    // clamped to 0.
    if (fromIdx >= url.length()) {
      return ((p.pattern.length() == 0) ? url.length() : -1);
    }
    if (fromIdx < 0) {
      fromIdx = 0;
    }
    String pattern = p.pattern;
    if (pattern.length() == 0) {
      return fromIdx;
    }
    char first = pattern.charAt(0);
    // Last start offset where the whole pattern still fits; e.g. URL length 10 and pattern length
    // 3 gives 7.
    int max = url.length() - pattern.length();
    for (int i = fromIdx; i <= max; i++) {
      // Look for first character.
      while (i <= max && !charMatches(url.charAt(i), first)) {
        i++;
      }
      if (i <= max) {
        // Found first character, now look at the rest of the pattern
        int j = i + 1;
        int end = j + pattern.length() - 1;
        for (int k = 1; j < end && charMatches(url.charAt(j), pattern.charAt(k)); j++, k++) {
          // Intentional.
        }
        if (j == end) {
          // Found whole string.
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * A '^' in the pattern matches one separator char: anything outside ASCII letters, digits and
   * "_-.%", but only below code 128.
   */
  static boolean charMatches(char urlChar, char patternChar) {
    return patternChar == urlChar || (patternChar == '^' && (urlChar != '_' && urlChar != '-'
        && urlChar != '.' && urlChar != '%'
        && (urlChar < 'a' || urlChar > 'z') && (urlChar < 'A' || urlChar > 'Z')
        && (urlChar < '0' || urlChar > '9')
        && (urlChar < (char) 128)));
  }
}
