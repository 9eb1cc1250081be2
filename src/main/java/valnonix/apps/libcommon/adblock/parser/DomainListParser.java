package valnonix.apps.libcommon.adblock.parser;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import valnonix.apps.libcommon.adblock.filter.DomainRule;
import valnonix.apps.libcommon.adblock.filter.EmptyDomains;

/**
 * Splits a domain list such as "a.com|~b.com" into included and excluded domains.
 */
public final class DomainListParser {

	/**
	 * Accepts either ',' or '|' as separator, with any surrounding whitespace.
	 */
	private static final Pattern SEPARATOR_PATTERN =	Pattern.compile("\\s*[,|]\\s*");

	/**
	 * @param s
	 *            should not be null
	 * @return first element in pair is domains list, second element is
	 *         antidomains list
	 */
	public static Pair<List<DomainRule>, List<DomainRule>> parseDomains(String s) {
		if (s.isEmpty()) {
			// Empty input returns the shared EmptyDomains.list for both halves, not fresh lists,
			// so callers must not modify them.
			return Pair.create(EmptyDomains.list, EmptyDomains.list);
		}
		ArrayList<DomainRule> domains = new ArrayList<DomainRule>(16);
		ArrayList<DomainRule> antiDomains = new ArrayList<DomainRule>(16);
		for (String domainWord : SEPARATOR_PATTERN.split(s)) {
			if (!domainWord.isEmpty()) {
				// A leading '~' marks an excluded domain; the '~' is dropped from the stored name.
				if (domainWord.charAt(0) == '~') {
					antiDomains.add(new DomainRule(domainWord.substring(1)));
				} else {
					domains.add(new DomainRule(domainWord));
				}
			}
		}
		// Empty words from doubled separators are skipped, so both lists may end up empty.
		domains.trimToSize();
		antiDomains.trimToSize();
		return Pair.create(domains, antiDomains);
	}
}
