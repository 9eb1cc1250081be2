package valnonix.apps.libcommon.adblock.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters compare their domain lists against this shared instance, so it must stay empty and never
 * be mutated.
 */
public final class SelectorRuleRegistry {
  // Default domain list shared by filters without domain options.
  public static final List<DomainRule> selectorRules = new ArrayList<>();
}
