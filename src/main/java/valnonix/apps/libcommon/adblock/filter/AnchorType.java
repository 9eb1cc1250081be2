/*
 * Anchoring modes of a filter pattern, stored in streams by constant name. Renaming a constant
 * breaks reading saved data, and reading an unknown name makes valueOf throw
 * IllegalArgumentException.
 */
package valnonix.apps.libcommon.adblock.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valnonix.apps.libcommon.serial.StreamWritable;

public enum AnchorType implements StreamWritable {
  NoAnchoring,
  LeftAnchored,
  RightAnchored,
  LeftRightAnchored,
  DomainAnchored,
  DomainRightAnchored;

  @Override
  public void writeTo(DataOutputStream dos) throws IOException {
    dos.writeUTF(this.name());
  }

  public static AnchorType read(DataInputStream dis) throws IOException {
    return AnchorType.valueOf(dis.readUTF());
  }
}
