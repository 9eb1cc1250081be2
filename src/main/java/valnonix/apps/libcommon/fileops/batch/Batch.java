/*
 * Declares a queue of files to copy or move, drained by moving them into a folder, optionally
 * reporting each transfer to a listener.
 */
package valnonix.apps.libcommon.fileops.batch;

import java.io.File;
import java.util.List;

import valnonix.apps.libcommon.fileops.transfer.TransferListener;

public interface Batch
{
	public abstract boolean isEmpty();

	public abstract void queueCopy(List<File> sources);

	public abstract void queueMove(List<File> sources);

	public abstract void move(File directory);

	public abstract void move(File directory, TransferListener fileOps);
}
