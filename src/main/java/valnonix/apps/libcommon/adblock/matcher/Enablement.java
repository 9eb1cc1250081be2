/*
 * Two boolean queries an implementer answers: whether it is exempt and whether it is enabled.
 */
package valnonix.apps.libcommon.adblock.matcher;

public interface Enablement
{
  boolean isExempt();
  
  boolean isEnabled();
}
