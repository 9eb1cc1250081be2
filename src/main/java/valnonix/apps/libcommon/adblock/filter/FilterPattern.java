/*
 * One literal piece of a filter pattern, in which '^' matches any character other than a letter, a
 * digit, '_', '-', '.', '%' or non-ASCII. The flag computed here lets PatternMatcher use plain
 * String.indexOf when the pattern has no '^', and compare character by character otherwise.
 */
package valnonix.apps.libcommon.adblock.filter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.serial.StreamWritable;

public final class FilterPattern implements StreamWritable {
  boolean hasSeparatorPlaceholder;
  String pattern;

  public FilterPattern(String pattern) {
    this.pattern = pattern;
    // A null pattern throws NullPointerException here.
    this.hasSeparatorPlaceholder = pattern.indexOf('^') != -1;
  }

  @Override
  public String toString() {
    return "data: " + pattern + ", hasSeparatorPlaceHolder: " + hasSeparatorPlaceholder;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FilterPattern that = (FilterPattern) o;
    return ObjectUtils.equalsNullSafe(hasSeparatorPlaceholder, that.hasSeparatorPlaceholder)
        && ObjectUtils.equalsNullSafe(pattern, that.pattern);
  }

  @Override
  public int hashCode() {
    // Hashes only pattern; the flag is derived from pattern, so this agrees with equals.
    return Arrays.hashCode(new Object[]{
        pattern
    });
  }

  @Override
  public void writeTo(DataOutputStream dos) throws IOException {
    // Only the pattern is written, because the constructor can recompute the flag from it.
    dos.writeUTF(pattern);
  }
}
