package valnonix.apps.libcommon.adblock.parser;

import android.support.v4.util.Pair;

import java.util.List;

import valnonix.apps.libcommon.adblock.filter.DomainRule;
import valnonix.apps.libcommon.adblock.filter.RequestFilter;
import valnonix.apps.libcommon.log.Logger;

public class OptionsParser {

	private static final String TAG = "b";

	private DomainListParser domainParser;
	
	public OptionsParser(DomainListParser domainParser) {
		this.domainParser = domainParser;
	}

	/**
	 * @param line should not be null
	 * @return -1 if line does not contains options
	 *         index of the '$' character, if line contains options
	 */
	public static int findOptionsSeparator(String line) {
		// The last '$' is used, so a '$' inside the pattern body is kept in the body.
		int possibleOptionsIndex = line.lastIndexOf('$');
		if (possibleOptionsIndex == -1) {
			return -1;
		}
		// if we have another forward slash after possibleOptionsIndex, this isn't an options-separator
		// ex: .com/ads/creative.xml?ad_box_=
		if (line.indexOf('/', possibleOptionsIndex + 1) != -1) {
			return -1;
		}
		return possibleOptionsIndex;
	}

	/**
	 * @param s
	 *            should not be null
	 * @param startIdx
	 *            start index of the options in s
	 * @return if discarded option detected or s does not contains options
	 *         returns null, otherwise returns options
	 */
	public static RequestFilter parseOptions(String s, int startIdx) {
		// An index at or past the end means there are no options.
		if (startIdx >= s.length()) {
			return null;
		}
		// skip '$'
		if (s.charAt(startIdx) == '$') {
			++startIdx;
		}
		RequestFilter options = new RequestFilter();
		// Each pass handles one comma-separated option; the final option runs to the end of s.
		for (int idx = startIdx; idx < s.length();) {
			int nextSeparatorIdx = -1;
			if (idx < s.length()) {
				nextSeparatorIdx = s.indexOf(',', idx);
				if (nextSeparatorIdx == -1) {
					nextSeparatorIdx = s.length();
				}
			}
			if (nextSeparatorIdx == -1) {
				break;
			}
			boolean antiOption = false;
			// The '~' prefix negates the option and is skipped before matching.
			if (s.charAt(idx) == '~') {
				++idx;
				antiOption = true;
			}
			boolean isValid = true;
			// An unrecognised option name invalidates the filter, so it is not applied to every type.
			if (matchesOption("script", s, idx)) {
				if (antiOption) {
					options.antiOptions |= 1L;
				} else {
					options.options |= 1L;
				}
			} else if (matchesOption("image", s, idx)) {
				if (antiOption) {
					options.antiOptions |= 2L;
				} else {
					options.options |= 2L;
				}
			} else if (matchesOption("stylesheet", s, idx)) {
				if (antiOption) {
					options.antiOptions |= 4L;
				} else {
					options.options |= 4L;
				}
			} else if (matchesOption("object", s, idx)) {
				if (antiOption) {
					options.antiOptions |= 8L;
				} else {
					options.options |= 8L;
				}
			} else if (matchesOption("object-subrequest", s, idx)) {
				if (antiOption) {
					options.antiOptions |= 0x10L;
				} else {
					options.options |= 0x10L;
				}
			} else if (matchesOption("subdocument", s, idx)) {
				if (antiOption) {
					options.antiOptions |= 0x20L;
				} else {
					options.options |= 0x20L;
				}
			} else if (matchesOption("document", s, idx)) {
				if (antiOption) {
					// Negated whitelist options clear their bit instead of setting an anti bit.
					options.whiteListOptions &= ~0x1000L;
				} else {
					options.whiteListOptions |= 0x1000L;
				}
			} else if (matchesOption("xmlhttprequest", s, idx)) {
				if (antiOption) {
					options.antiOptions |= 0x40L;
				} else {
					options.options |= 0x40L;
				}
			} else if (matchesOption("popup", s, idx)) {
				if (antiOption) {
					options.antiOptions |= 0x80L;
				} else {
					options.options |= 0x80L;
				}
			} else if (matchesOption("other", s, idx)) {
				if (antiOption) {
					options.antiOptions |= 0x100L;
				} else {
					options.options |= 0x100L;
				}
			} else if (matchesOption("domain=", s, idx)) {
				// Skips the seven characters of "domain="; the value runs to the next comma, so a
				// domain list using ',' would be cut short, while '|' separators survive.
				String domainLine = s.substring(idx + 7,
						nextSeparatorIdx).trim();
				Pair<List<DomainRule>, List<DomainRule>> domainPair =
						DomainListParser.parseDomains(domainLine);
				options.domains = domainPair.first;
				options.antiDomains = domainPair.second;
			} else if (matchesOption("third-party", s, idx)) {
				if (antiOption) {
					options.thirdParty = false;
				} else {
					options.thirdParty = true;
				}
			} else if (matchesOption("ping", s, idx)) {
				// A negated ping, websocket, webrtc, generichide or genericblock option discards
				// the whole filter.
				if (antiOption) {
					"Discarding filter with anti ping option: ".concat(String.valueOf(s));
					Logger.debug(TAG);
					isValid = false;
				} else {
					options.options |= 0x200L;
				}
			} else if (matchesOption("websocket", s, idx)) {
				if (antiOption) {
					"Discarding filter with anti websocket option: ".concat(String.valueOf(s));
					Logger.debug(TAG);
					isValid = false;
				} else {
					options.options |= 0x400L;
				}
			} else if (matchesOption("webrtc", s, idx)) {
				if (antiOption) {
					"Discarding filter with anti webwtc option: ".concat(String.valueOf(s));
					Logger.debug(TAG);
					isValid = false;
				} else {
					options.options |= 0x800L;
				}
			} else if (matchesOption("elemhide", s, idx)) {
				if (antiOption) {
					options.whiteListOptions &= ~0x2000L;
				} else {
					options.whiteListOptions |= 0x2000L;
				}
			} else if (matchesOption("generichide", s, idx)) {
				if (antiOption) {
					"Discarding filter with anti generichide option: ".concat(String.valueOf(s));
					Logger.debug(TAG);
					isValid = false;
				} else {
					options.whiteListOptions |= 0x4000L;
				}
			} else if (matchesOption("genericblock", s, idx)) {
				if (antiOption) {
					"Discarding filter with anti genericblock option: ".concat(String.valueOf(s));
					Logger.debug(TAG);
					isValid = false;
				} else {
					options.whiteListOptions |= 0x8000L;
				}
			} else {
				"Discarding filter with unknown option: ".concat(String.valueOf(s));
				Logger.debug(TAG);
				isValid = false;
			}

			if (!isValid) {
				return null;
			}

			// Steps past the comma, or stops at the end of the string.
			if (nextSeparatorIdx != s.length() && s.charAt(nextSeparatorIdx) == ',') {
				idx = nextSeparatorIdx + 1;
			}
			else {
				idx = nextSeparatorIdx;
			}
		}

		return options;
	}

	/**
	 * @param option
	 *            should not be null
	 * @param s
	 *            should not be null
	 * @param separatorIdx
	 *            index in s where the option starts
	 * @return true if option starts in s with specified option
	 */
	private static boolean matchesOption(String option, String s, int separatorIdx) {
		if (!s.startsWith(option, separatorIdx)) {
			return false;
		}
		// option is the end of the options line
		if (option.length() + separatorIdx >= s.length()) {
			return true;
		}
		return (s.charAt(separatorIdx + option.length()) == ',' ||
				option.charAt(option.length() - 1) == '=');
	}
}
