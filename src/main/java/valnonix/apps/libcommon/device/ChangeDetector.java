/*
 * Reports whether Orientation.getOrientation() differs from its value at the previous check or at
 * construction.
 */
package valnonix.apps.libcommon.device;


public final class ChangeDetector {
  private int lastValue = Orientation.getOrientation();

  public final boolean hasChanged() {
    boolean result = lastValue != Orientation.getOrientation();
    lastValue = Orientation.getOrientation();
    return result;
  }
}
