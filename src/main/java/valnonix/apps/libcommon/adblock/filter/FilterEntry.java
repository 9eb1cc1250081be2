/*
 * Holds one whitelist filter, which DomainState.update tests by its options, then by fingerprint
 * containment, then by the anchored pattern match. writeTo emits the patterns, the fingerprint
 * bits, the anchor and the options in that fixed order.
 */
package valnonix.apps.libcommon.adblock.filter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import valnonix.apps.libcommon.adblock.persist.FilterListReader;
import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.serial.StreamWritable;

public final class FilterEntry implements StreamWritable {

	// the patterns and their finger print (to be used to match against the urls fingerprint)
	List<FilterPattern> matchData;
	FingerPrint fingerPrint;
	AnchorType anchor; 
	// all options: domain and types and 3rd party
	RequestFilter options;
	
	/**
	 * Each letter, digit, '_' or '-' in any pattern sets one fingerprint bit, so patterns ad and
	 * -x set the bits for a, d, x and '-'.
	 */
	public FilterEntry(List<FilterPattern> matchData, AnchorType anchor, RequestFilter options) {
		this(matchData, new FingerPrint(matchData), anchor, options);
	}

	public FilterEntry(List<FilterPattern> matchData, FingerPrint fingerPrint, AnchorType anchor, RequestFilter options) {
		this.matchData = matchData;
		this.fingerPrint = fingerPrint;
		this.anchor = anchor;
		this.options = options;
	}

	@Override
	public final String toString() {
		return "matchData: " + matchData +
				", matchAnchor: " + anchor +
				", matchFingerPrint: " + fingerPrint +
				", options: " + options;
	}

    @Override
    public final boolean equals(Object obj) {	
    	if (this == obj)
    		return true;

    	if ((obj == null) || (getClass() != obj.getClass()))
    		return false;

    	final FilterEntry other = (FilterEntry) obj;
    	return ObjectUtils.equalsNullSafe(matchData, other.matchData) &&
    			ObjectUtils.equalsNullSafe(fingerPrint, other.fingerPrint) &&
    			ObjectUtils.equalsNullSafe(anchor, other.anchor) &&
    			ObjectUtils.equalsNullSafe(options, other.options);
    }

    @Override
    public final int hashCode() {
    	// Hashes only the fingerprint, which equal entries always share, so the hash stays
    	// consistent with equals.
    	return Arrays.hashCode(new Object[]{fingerPrint});
	}

	@Override
	public final void writeTo(DataOutputStream os) throws IOException {
		// A reader must consume the parts in this same order.
		FilterListReader.writeList(os, matchData);
		fingerPrint.writeTo(os);
		anchor.writeTo(os);
		options.writeTo(os);
	}

}
