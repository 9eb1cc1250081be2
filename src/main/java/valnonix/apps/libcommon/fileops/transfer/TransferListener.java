/*
 * Told of each file copied or moved, from source to target.
 */
package valnonix.apps.libcommon.fileops.transfer;

import java.io.File;

public interface TransferListener {
    void copy(File src, File target);

    void move(File src, File target);
}
