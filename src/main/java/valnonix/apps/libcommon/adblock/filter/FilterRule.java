/*
 * Represents one parsed rule that tests a request by a regex, by a list of URL patterns guarded by
 * a character fingerprint, or, with neither, by its request options alone. matches always checks
 * the options against the request options and page host first, and only then runs the regex or
 * pattern test. writeTo and read share one stream layout of presence flags and parts. A regex is
 * stored as its source text and flags and is recompiled on read.
 */
package valnonix.apps.libcommon.adblock.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import valnonix.apps.libcommon.adblock.persist.FilterListReader;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.serial.StreamUtils;
import valnonix.apps.libcommon.serial.StreamWritable;

public class FilterRule implements StreamWritable {
	private static final String TAG = "m";
	
	// what is matched can one or list of patterns or regex pattern
	private List<FilterPattern> dataList;
	private Pattern regex;
	
	private AnchorType anchor;
	private FingerPrint fingerPrint;
	
	// all options: domain and types and 3rd party
	private RequestFilter options;
	
	/**
	 * Set for exception rules; matches does not consult it, and in this class it is only stored,
	 * compared, printed and serialised.
	 */
	boolean isException = false;

	// cached matchers to speed things up 
	private transient Matcher cachedMatcher = null;
	
	private FilterRule(List<FilterPattern> dataList, Pattern regex, FingerPrint fingerPrint, AnchorType anchor, RequestFilter options, boolean isException) {
		// what is matched can be one of list of patterns or regex pattern
		this.dataList = dataList;
		this.regex = regex;
		
		this.fingerPrint = fingerPrint;
		this.anchor = anchor;
		this.options = options;
		this.isException = isException;
	}
	
	/**
	 * With no patterns or regex, matches returns true for every request whose options pass.
	 */
	public FilterRule(RequestFilter options, boolean isException) {
		this(null, null, null, null, options, isException);
	}
	
	public FilterRule(List<FilterPattern> dataList, AnchorType anchor, RequestFilter options, boolean isException) {
		this(dataList, null, new FingerPrint(dataList), anchor, options, isException);		
	}
	
	/**
	 * A regex rule gets no fingerprint or anchor, so the regex runs on every URL whose options
	 * pass.
	 */
	public FilterRule(Pattern regex, RequestFilter options, boolean isException) {
		this(null, regex, null, null, options, isException);		
	}

	public final boolean matches(Request request) {
		boolean matches = false;		
		// Options are tested first, so the URL test is skipped for requests of the wrong type or
		// page.
		if(options.matches(request.options, request.pageHost)) {
			if(regex != null) {
				matches = matchRegex(request.url);
			} else if(dataList != null ) {
				matches = matchData(request.url, request.fingerPrint);
			} else {
				matches = true;
			}
		}
		return matches;
	}
	
	@Override
	public String toString() {
		return "matchData: " + dataList +
				", matchAnchor: " + anchor +
				", matchFingerPrint: " + fingerPrint +
				", matchRegex: " + regex +
				", options: " + options  +
				", isException: " + isException;
	}

    @Override
    public boolean equals(Object obj) {	
    	if (this == obj)
    		return true;

    	if ((obj == null) || (getClass() != obj.getClass()))
    		return false;

    	final FilterRule other = (FilterRule) obj;
    	final Pattern otherRegex = other.regex;

    	boolean regexEquality = false;
    	// Pattern does not define value equality, so two regexes count as equal when their source
    	// text and flags match, as they do after a write and read.
    	if (regex == null) {
        	regexEquality = otherRegex == null;
    	}else {
        	regexEquality = otherRegex != null && regex.flags() == otherRegex.flags() &&
        			regex.pattern().equals(otherRegex.pattern());
    	}
    	
    	return ObjectUtils.equalsNullSafe(dataList, other.dataList) &&
    			ObjectUtils.equalsNullSafe(fingerPrint, other.fingerPrint) &&
    			ObjectUtils.equalsNullSafe(anchor, other.anchor) &&
    			regexEquality &&
    			ObjectUtils.equalsNullSafe(options, other.options) &&
    			ObjectUtils.equalsNullSafe(isException, other.isException);
    }

    @Override
    public int hashCode() {
    	// Hashes only fingerprint and the regex's source text, which equal rules always share, so
    	// the hash stays consistent with equals.
    	return Arrays.hashCode(new Object[]{fingerPrint, regex == null ? null : regex.pattern()});
	}

    @Override
	public final void writeTo(DataOutputStream os) throws IOException {
		// Each optional part is preceded by a presence flag, so a regex-only rule writes false,
		// then true, then the source text and flags.
		if(dataList != null) {
			os.writeBoolean(true);
			StreamUtils.writeList(os, dataList);
		} else {
			os.writeBoolean(false);
		}
		
		if(regex != null) {
			os.writeBoolean(true);
			os.writeUTF(regex.pattern());
			os.writeInt(regex.flags());
		} else {
			os.writeBoolean(false);
		}

		// Fingerprint and anchor are null for regex and options-only rules, hence the nullable
		// form.
		FilterListReader.writeNullable(os, fingerPrint);
		FilterListReader.writeNullable(os, anchor);
		options.writeTo(os);
		os.writeBoolean(isException);
	}
	
	public static FilterRule read(DataInputStream is) throws IOException
    {
		// Consumes the pattern part that writeTo emits first, including its presence flag.
		List<FilterPattern> dataList = FilterListReader.readOptionalPatterns(is);
		
		Pattern regexPattern = null;
		boolean hasRegexPattern = is.readBoolean();
		if(hasRegexPattern) {
			String pattern = is.readUTF();
			int flags = is.readInt();
			regexPattern = Pattern.compile(pattern, flags);
		}
		
		FingerPrint fingerPrint = FilterListReader.readOptionalFingerPrint(is);
		AnchorType anchor = FilterListReader.readOptionalAnchor(is);
		RequestFilter options = RequestFilter.read(is);
		boolean isException = is.readBoolean();
		
		return new FilterRule(dataList, regexPattern, fingerPrint, anchor, options, isException);
	}

	
	private boolean matchRegex(String url) {
		try {
			if(regex != null) {
				if(cachedMatcher == null) {
					// do the normal match
					cachedMatcher = regex.matcher(url);
				} else {
					// faster matching by using the cached matcher
					cachedMatcher.reset(url);
				}
				return cachedMatcher.find();
			}
		} catch (Exception e) {
			new StringBuilder("Exception while matching regex: ").append(regex.pattern()).append(" vs url: ").append(url);
			Logger.i(TAG);
		}
		return false;
	}

	private boolean matchData(String url, FingerPrint fingerPrint) {
		// the url being matched 
		if(fingerPrint.contains(this.fingerPrint)) {
			// match the url to the data this rule matches on
			return RuleMatcher.matchesPattern(dataList, anchor, url);
		}
		return false;
	}
}
