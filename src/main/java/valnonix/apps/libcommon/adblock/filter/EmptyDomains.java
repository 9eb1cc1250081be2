package valnonix.apps.libcommon.adblock.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters compare their domain lists against this shared instance, so it must stay empty and never
 * be mutated.
 */
public final class EmptyDomains {
  // Default domain list shared by filters without domain options.
  public static final List<DomainRule> list = new ArrayList<>();
}
