/*
 * Turns the text of an Adblock-Plus-style filter list into a FilterList. parse checks the header,
 * then feeds each trimmed line to parseLine, which sends '!' lines to MetadataParser,
 * element-hiding lines to parseElementRule and the rest to parseRule. parseRule strips the
 * exception marker, hands the text after '$' to OptionsParser, then builds a regex, anchored
 * wildcard or whitelist rule. The list's capacity is grown before the first line is added and
 * trimmed after the last.
 */
package valnonix.apps.libcommon.adblock.parser;

import android.os.Build;
import android.support.v4.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import valnonix.apps.libcommon.adblock.filter.AnchorType;
import valnonix.apps.libcommon.adblock.filter.DomainRule;
import valnonix.apps.libcommon.adblock.filter.DomainSelectorRule;
import valnonix.apps.libcommon.adblock.filter.FilterEntry;
import valnonix.apps.libcommon.adblock.filter.FilterList;
import valnonix.apps.libcommon.adblock.filter.FilterPattern;
import valnonix.apps.libcommon.adblock.filter.FilterRule;
import valnonix.apps.libcommon.adblock.filter.RequestFilter;
import valnonix.apps.libcommon.log.Logger;

public class FilterListParser {

	private static final String TAG = "c";

	private MetadataParser metadataParser = new MetadataParser();
	private DomainListParser domainListParser = new DomainListParser();
	private OptionsParser optionsParser = new OptionsParser(domainListParser);
	
	/**
	 * A missing or wrong header line gives an invalid list with no rules.
	 */
	public final FilterList parse(String filename, String filterContents, int flags) {
		BufferedReader reader = new BufferedReader(new StringReader(filterContents));
		// filter list should starts with "[Adblock Plus"
		String filterListFirstLine = readLine(reader);
		if (filterListFirstLine == null ||
				!filterListFirstLine.startsWith("[Adblock Plus")) {
			return FilterList.createInvalid(filename);
		}
		FilterList filterList = FilterList.createValid(filename);
		filterList.ensureCapacity();
		for (String line = readLine(reader); line != null; line = readLine(reader)) {
			// Reading stops early when the list turns invalid, or when bit 1 of flags is clear and
			// a redirect URL has been seen.
			if (filterList.valid && !shouldStopReading(filterList, flags)) {
				parseLine(line, filterList);
			} else {
				break;
			}
		}
		filterList.trimToSize();
		return filterList;
	}

	/**
	 * When bit 0 of flags is set, reading never stops; otherwise it stops once the list holds a
	 * redirect URL. The check runs before each line, so with flags 0 the "! Redirect:" line itself
	 * is parsed and only the lines after it are skipped.
	 */
	private static boolean shouldStopReading(FilterList list, int flags) {
		return  (flags & 1) > 0 ?
				false : list.hasRedirectUrl();
	}

	/**
	 * The checks run in this order, so a '!' line is metadata even if it holds "##", and a line
	 * holding both "#@#" and "##" becomes an exception cosmetic rule.
	 */
	private static void parseLine(String line, FilterList filterList) {
		if (line.isEmpty()) {
			return;
		}
		// Every line starting with '!' is a comment; only "! Key:" lines carry metadata.
		if (MetadataParser.isComment(line)) {
			MetadataParser.parseMetadata(line, filterList);
		} else if (line.indexOf("#?#") != -1) {
			// ignore elemhide emulation filters
		} else if (line.contains("#@#")) {
			parseElementRule(line, filterList, true);
		} else if (line.contains("##")) {
			parseElementRule(line, filterList, false);
		} else {
			parseRule(line, filterList);
		}
	}

	/**
	 * Example: "@@||ads.com^$script" sets the exception flag and pos 2, puts optionsIdx at '$' and
	 * reads "script" as the option, then "||" gives DomainAnchored with body "ads.com^". If
	 * OptionsParser returns null for an unknown or rejected option, the whole line is dropped.
	 */
	private static void parseRule(String line, FilterList filterList) {
		int pos = 0;
		final int e = line.length();

		boolean isExceptionRule = false;
		if (line.startsWith("@@", pos)) {
			isExceptionRule = true;
			pos += 2;
		}

		int optionsIdx = OptionsParser.findOptionsSeparator(line);
		// filter options
		RequestFilter options = new RequestFilter();
		if (optionsIdx != -1) {
			options = OptionsParser.parseOptions(line, optionsIdx + 1);
			if (options == null) {
				return;
			}
		}

		// filter consists of options only
		if (optionsIdx == pos) {
			filterList.addMatchingFilter(new FilterRule(options, isExceptionRule));
			return;
		}

		if (optionsIdx == -1) {
			optionsIdx = e;
		}

		// filter body is a regex ?
		if (isRegexRule(line, pos, optionsIdx)) {
			Pattern pattern = compileRegex(line, pos, optionsIdx);
			if (pattern != null) {
				FilterRule filter = new FilterRule(pattern, options, isExceptionRule);
				filterList.addMatchingFilter(filter);
			}
			return;
		}

		AnchorType anchorType = AnchorType.NoAnchoring;
		String body;

		if (line.startsWith("||", pos)) {
			anchorType = AnchorType.DomainAnchored;
			pos += 2;
		} else if (pos < optionsIdx && line.charAt(pos) == '|') {
			anchorType = AnchorType.LeftAnchored;
			pos += 1;
		}

		if (optionsIdx > pos && line.charAt(optionsIdx-1) == '|') {
			anchorType =
					anchorType == AnchorType.LeftAnchored ?
					AnchorType.LeftRightAnchored : anchorType == AnchorType.DomainAnchored ?
					AnchorType.DomainRightAnchored : AnchorType.RightAnchored;
			optionsIdx -= 1;
		}

		// Exception rules whose options report whitelist flags, such as document or elemhide, are
		// stored as whitelist entries instead of matching filters.
		if (isExceptionRule && options.hasWhiteListOptions()) {
			body = line.substring(pos, optionsIdx).trim();
			List<FilterPattern> patterns = splitWildcards(body);
			FilterEntry filterEntry = new FilterEntry(patterns, anchorType, options);
			filterList.addWhiteListFilter(filterEntry);
		} else {
			body = line.substring(pos, optionsIdx).trim();
			FilterRule filter = new FilterRule(splitWildcards(body), anchorType, options,
					isExceptionRule);
			filterList.addMatchingFilter(filter);
		}
	}

	/**
	 * Strips one leading and one trailing '/': "/ad[0-9]/" compiles "ad[0-9]", while "//" leaves
	 * nothing and returns null, as does any pattern the regex engine rejects.
	 */
	private static Pattern compileRegex(String line, int idx, int e) {
		try {
			if (line.charAt(idx) == '/') {
				++idx;
			}
			if (line.charAt(e - 1) == '/') {
				--e;
			}
			if (idx >= e) {
				return null;
			}
			return Pattern.compile(line.substring(idx, e));
		}
		catch (Exception exc) {
			"Discarding filter with bad regex: ".concat(String.valueOf(line));
			Logger.debug(TAG);
			return null;
		}
	}

	private static boolean isRegexRule(String line, int pos, int end) {
		if (end - pos < 2) {
			return false;
		}
		return (line.charAt(pos) == '/' && line.charAt(end - 1) == '/');
	}

	/**
	 * StringTokenizer skips empty tokens, so "ad*banner**.gif" yields "ad", "banner" and ".gif";
	 * leading and trailing '*' leave no trace.
	 */
	private static List<FilterPattern> splitWildcards(String s) {
		StringTokenizer st = new StringTokenizer(s, "*");
		ArrayList<FilterPattern> list = new ArrayList<FilterPattern>(st.countTokens());
		while (st.hasMoreTokens()) {
			String filterMaskPart = st.nextToken();
			if (!filterMaskPart.isEmpty()) {
				list.add(new FilterPattern(filterMaskPart));
			}
		}
		list.trimToSize();
		return list;
	}

	/**
	 * Cosmetic rules are dropped on SDK 1 to 18. The selector starts 2 chars past "##" or 3 past
	 * "#@#", told apart by the char after the first '#'. For example, "a.com,~b.a.com##.ad" gives
	 * domain a.com, antidomain b.a.com and selector ".ad". With no prefix, both lists are the
	 * shared empty list.
	 */
	private static void parseElementRule(String line, FilterList	filterList, boolean isExceptionRule) {
		// check current sdk version
		if (Build.VERSION.SDK_INT < 19 && Build.VERSION.SDK_INT > 0) {
			return;
		}
		int markerIdx = line.indexOf(isExceptionRule ? "#@#" : "##");
		String selector =
				line.substring(markerIdx + (line.charAt(markerIdx + 1) == '#' ? 2 : 3)).trim();
		List<DomainRule> domains, antiDomains;
		if (markerIdx > 0) {
			Pair<List<DomainRule>, List<DomainRule>> domainPair =	DomainListParser.parseDomains(line.substring(0, markerIdx).trim());
			domains = domainPair.first;
			antiDomains = domainPair.second;
		} else {
			Pair<List<DomainRule>, List<DomainRule>> domainPair = DomainListParser.parseDomains("");
			domains = domainPair.first;
			antiDomains = domainPair.second;
		}
		DomainSelectorRule filter =
				new DomainSelectorRule(selector, domains, antiDomains, isExceptionRule);
		filterList.addCosmeticFilter(filter);
	}

	/**
	 * End of input and an IOException both give null, which ends the loop in parse.
	 */
	private static String readLine(BufferedReader reader) {
		try {
			String line = reader.readLine();
			return line != null ? line.trim() : null;
		}
		catch (IOException ioe) {
			return null;
		}
	}
}
