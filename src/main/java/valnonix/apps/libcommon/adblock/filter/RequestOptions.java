/*
 * Describes a request for matching against rule options: a bit set of resource types built by the
 * chained with methods, a whitelist-type mask, a third-party flag and a generic-filter switch.
 * DomainState.update sets whiteListType to 0xF000 to ask for all four whitelist kinds at once.
 */
package valnonix.apps.libcommon.adblock.filter;

import java.util.Arrays;
import valnonix.apps.libcommon.objects.ObjectUtils;

public final class RequestOptions {

	public long types = 0;

	/**
	 * Package-private mask of the whitelist kinds being asked about; it stays 0 unless set inside
	 * the package.
	 */
	long whiteListType = 0; 
	
	public boolean thirdParty = false;
	
	boolean disableGenericFilters = false;
	
	public RequestOptions() {
	}

	/**
	 * Each with method sets one type bit and returns this, so calls can be chained, for example
	 * withStylesheet().withOther() gives types 0x104.
	 */
	public final RequestOptions withScript() {
		types |= 1L;
		return this;
	}
	
	public final RequestOptions withImage() {
		types |= 2L;
		return this;
	}
	
	public final RequestOptions withStylesheet() {
		types |= 4L;
		return this;
	}
	
	public final RequestOptions withObject() {
		types |= 8L;
		return this;
	}
	
	public final RequestOptions withSubdocument() {
		types |= 0x20L;
		return this;
	}
	
	public final RequestOptions withOther() {
		types |= 0x100L;
		return this;
	}

	/**
	 * No with method sets the popup bit 0x80, so this is true only if types is assigned directly.
	 */
	public final boolean isPopup() {
		return (types & 0x80L) > 0;
	}
	
	@Override
	public final String toString() {
		return "resourceType: " + types +
				", whiteListType: " + whiteListType +
				", isThirdParty: " + thirdParty +
				", disableGenericFilters: " + disableGenericFilters;
	}

    @Override
    public final boolean equals(Object obj) {	
    	if (this == obj)
    		return true;

    	if ((obj == null) || (getClass() != obj.getClass()))
    		return false;

    	final RequestOptions other = (RequestOptions) obj;
    	return ObjectUtils.equalsNullSafe(types, other.types) &&
    			ObjectUtils.equalsNullSafe(whiteListType, other.whiteListType) &&
    			ObjectUtils.equalsNullSafe(thirdParty, other.thirdParty) &&
    			ObjectUtils.equalsNullSafe(disableGenericFilters, other.disableGenericFilters);
    }

    @Override
    public final int hashCode() {
    	// Hashes the same four fields that equals compares, so equal options hash alike.
    	return Arrays.hashCode(new Object[]{types, whiteListType, thirdParty, disableGenericFilters});
	}

	
}
