/*
 * Accepts copy and move reports and ignores them, for transfers that need no reports.
 */
package valnonix.apps.libcommon.fileops.transfer;

import java.io.File;

public class NoOpTransferListener implements TransferListener {
    @Override
    public void copy(File src, File target) {
        // no ops
    }

    @Override
    public void move(File src, File target) {
        // no ops
    }
}
