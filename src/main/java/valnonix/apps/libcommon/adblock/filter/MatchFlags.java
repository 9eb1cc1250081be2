/*
 * Carries two mutable result flags, blocked and excepted, both starting false.
 */
package valnonix.apps.libcommon.adblock.filter;

public final class MatchFlags {
	
	public boolean blocked = false; 
	public boolean excepted = false;
	
	public MatchFlags() {
	}
	
}
