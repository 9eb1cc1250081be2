/*
 * Deletes a file or folder tree depth first, emptying each folder before deleting it, since
 * File.delete only removes empty folders; failures are not reported.
 */
package valnonix.apps.libcommon.fileops;

import java.io.File;

import valnonix.apps.libcommon.fileops.transfer.NoOpTransferListener;
import valnonix.apps.libcommon.fileops.transfer.TransferListener;

public final class FileDeleter
		implements FileOperation
{
	private File target;
	private TransferListener fileOps;

	public FileDeleter(final String target)
	{
		this(new File(target));
	}

	public FileDeleter(final File target)
	{
		this(target, new NoOpTransferListener());
	}

	private FileDeleter(final File target, final TransferListener fileOps)
	{
		this.target = target;
		this.fileOps = fileOps;
	}

	public final void execute()
	{
		deleteRecursive(target);
	}

	private void deleteRecursive(final File target)
	{
		if (target.isDirectory())
		{
			final File[] children = target.listFiles();
			// When a folder cannot be listed, neither its contents nor the folder itself are
			// deleted.
			if (children == null)
				return;
			for (final File child : children)
			{
				deleteRecursive(child);
			}
		}
		target.delete();
	}
}
