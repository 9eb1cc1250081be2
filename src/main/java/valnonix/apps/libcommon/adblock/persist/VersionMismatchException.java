/*
 * Unchecked exception that records a saved version against a current version, which the
 * constructor always sets to 1; toString reports both values.
 */
package valnonix.apps.libcommon.adblock.persist;

public final class VersionMismatchException extends RuntimeException
{

  private long currentVersion;
  private long savedVersion;
  
  public VersionMismatchException(long savedVersion)
  {
    this.savedVersion = savedVersion;
    this.currentVersion = 1L;
  }
  
  @Override
  public final String toString()
  {
    return "savedVersion: " + savedVersion + " doesn't match currentVersion: " + currentVersion;
  }
  
}
