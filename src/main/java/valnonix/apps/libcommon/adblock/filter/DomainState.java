package valnonix.apps.libcommon.adblock.filter;

import java.util.List;
import valnonix.apps.libcommon.objects.ObjectUtils;

/**
 * Tells whether or not the domain (hostname only) is whitelisted 
 */
public final class DomainState {
	private String domainUrl;
	private String domainHostName;

	private boolean documentWhitelisted; 
	private boolean elemHideWhitelisted; 
	private boolean genericBlockWhitelisted; 
	private boolean genericHideWhitelisted; 

	public DomainState() {
		reset();
	}

	public final synchronized boolean isDocumentWhitelisted() {
		return documentWhitelisted;
	}
	
	public final synchronized boolean isElemHideWhitelisted() {
		return elemHideWhitelisted;
	}
	
	public final synchronized boolean isGenericBlockWhitelisted() {
		return genericBlockWhitelisted;
	}
	
	public final synchronized boolean isGenericHideWhitelisted() {
		return genericHideWhitelisted;
	}

	/**
	 * Updates this DomainState based on the given filter lists and the given domain.
	 * @param domainUrl the url of the domain to check
	 * @param domainHostName the host name of the domain in the url
	 * @param ruleStorageList the given filter lists
	 */
	public final void update(String domainUrl, String domainHostName, List<FilterList> ruleStorageList) {	
		// The whole update holds the lock so readers never see a half-reset state.
		synchronized(this) {
			// skip if we are already for that domain
			if(this.domainUrl.equals(domainUrl)) {
				// Already up to date
				return;
			}
			
			// Clears all flags first, because flags are only ever set to true below.
			reset();
			this.domainUrl = domainUrl;
			this.domainHostName = domainHostName;
			
			// 61440L (0xF000) holds all whitelist type bits
			int pos = 0;
			long blockOptions = 0;
			// Stops early once all four whitelist bits 0xF000 are set, since later lists could add
			// nothing.
			while (pos<ruleStorageList.size() && blockOptions!= 61440L) {
				final FilterList ruleStorage = ruleStorageList.get(pos);
				// request options asking for all whitelist types
				final RequestOptions options = new RequestOptions();
				// Asks for all whitelist types at once, so any whitelist entry can apply.
				options.whiteListType = 61440L;
				
				// get the fingerprint of the domain
				final FingerPrint fingerPrint = new FingerPrint(domainUrl);
				long flags = 0;
				// Also stops within a list once all four bits are found.
				for (int i=0; i<ruleStorage.whiteListFilters.size() && flags!=61440L; i++) {
					final FilterEntry filterEntry = ruleStorage.whiteListFilters.get(i);
					// Options are checked against the host name, while fingerprint and pattern are
					// checked against the full url.
					final boolean matches = filterEntry.options.matches(options, domainHostName)
							&& fingerPrint.contains(filterEntry.fingerPrint)
							&& RuleMatcher.matchesPattern(filterEntry.matchData, filterEntry.anchor, domainUrl);
					
					if (matches) {
						final long filterFlags = filterEntry.options.whiteListOptions;
						flags |= filterFlags;
					}
				}
				blockOptions |= flags;
				pos++;
			}

			// last complete set of flags to update the state
			if ((blockOptions & 0x1000L) > 0) {
				documentWhitelisted=true; 
			}
			if ((blockOptions & 0x2000L) > 0) {
				elemHideWhitelisted=true; 
			}
			if ((blockOptions & 0x8000L) > 0) {
				genericBlockWhitelisted=true; 
			}
			if ((blockOptions & 0x4000L) > 0) {
				genericHideWhitelisted=true;
			}
		}
	}

	public final synchronized void reset() {
		domainUrl = "";
		domainHostName = "";
		documentWhitelisted = false; 
		elemHideWhitelisted = false; 
		genericBlockWhitelisted = false; 
		genericHideWhitelisted = false;
	}
	
	@Override
	public final synchronized String toString() {
		return "domainUrl: " + domainUrl + " - domainHostName: " + domainHostName + " - " + 
				documentWhitelisted + ", " + elemHideWhitelisted + ", " + genericBlockWhitelisted + ", " + genericHideWhitelisted;
	}
	
	@Override
	public final synchronized boolean equals(Object obj) {	
		if (this == obj)
			return true;

		if ((obj == null) || (getClass() != obj.getClass()))
			return false;

		final DomainState other = (DomainState) obj;
		return ObjectUtils.equalsNullSafe(domainUrl, other.domainUrl) &&
				ObjectUtils.equalsNullSafe(domainHostName, other.domainHostName) &&
				ObjectUtils.equalsNullSafe(documentWhitelisted, other.documentWhitelisted) &&
				ObjectUtils.equalsNullSafe(elemHideWhitelisted, other.elemHideWhitelisted) &&
				ObjectUtils.equalsNullSafe(genericBlockWhitelisted, other.genericBlockWhitelisted) &&
				ObjectUtils.equalsNullSafe(genericHideWhitelisted, other.genericHideWhitelisted);
	}

	@Override
	public final synchronized int hashCode() {
		// Hashes the fields equals compares, so equal states hash alike.
		return java.util.Arrays.hashCode(new Object[]{domainUrl, domainHostName, documentWhitelisted, elemHideWhitelisted, genericBlockWhitelisted, genericHideWhitelisted});
	}
}
