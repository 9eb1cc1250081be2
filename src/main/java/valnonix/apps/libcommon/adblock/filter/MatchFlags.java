package valnonix.apps.libcommon.adblock.filter;

public final class MatchFlags {
	
	/**
	 * Both flags default to false.
	 */
	public boolean matchCase = false; 
	public boolean matchDomain = false;
	
	public MatchFlags() {
	}
	
}
