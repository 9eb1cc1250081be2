/*
 * Unchecked exception for unset adblock configuration; every message gets a fixed prefix.
 */
package valnonix.apps.libcommon.adblock.config;

public final class AdBlockConfigException extends RuntimeException {
  public AdBlockConfigException(final String msg) {
    super("AdBlock configuration error: " + msg);
  }
}
