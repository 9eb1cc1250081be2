/*
 * Implemented by objects that write themselves to a DataOutputStream.
 */
package valnonix.apps.libcommon.serial;

import java.io.DataOutputStream;
import java.io.IOException;

public interface StreamWritable {
    void writeTo(DataOutputStream out) throws IOException;
}
