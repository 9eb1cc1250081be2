/*
 * Holds one pending batch of files, either to copy or to move, and carries it out into a target
 * folder. Queuing a list replaces whatever was queued before, in both lists. move processes the
 * copy list and then the move list, taking each file's destination as the folder plus its name and
 * settling existing names by ConflictMode.RENAME. Each pair goes to a callback that runs
 * FileCopier or FileMover, and the queues are emptied once both lists finish.
 */
package valnonix.apps.libcommon.fileops.batch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.fileops.ConflictMode;
import valnonix.apps.libcommon.fileops.FileCopier;
import valnonix.apps.libcommon.fileops.FileMover;
import valnonix.apps.libcommon.fileops.FileOperation;
import valnonix.apps.libcommon.fileops.messages.MessageSource;
import valnonix.apps.libcommon.fileops.transfer.NoOpTransferListener;
import valnonix.apps.libcommon.fileops.transfer.TransferListener;
import valnonix.apps.libcommon.files.FilePaths;

public final class BatchProcessor
		implements Batch
{
	private List<File> copyList = new ArrayList<File>();
	private List<File> moveList = new ArrayList<File>();
	MessageSource messages;

	public BatchProcessor(final MessageSource messages)
	{
		this.messages = messages;
	}

	@Override
	public final boolean isEmpty()
	{
		return copyList.isEmpty() && moveList.isEmpty();
	}

	@Override
	public final void queueCopy(final List<File> files)
	{
		// Clearing both lists first keeps a batch either all copies or all moves.
		clearQueues();
		copyList.addAll(files);
	}

	@Override
	public final void queueMove(final List<File> files)
	{
		clearQueues();
		moveList.addAll(files);
	}

	@Override
	public final void move(final File directory)
	{
		move(directory, new NoOpTransferListener());
	}

	@Override
	public final void move(final File directory, final TransferListener fileOps)
	{
		processBoth(directory, ConflictMode.RENAME, fileOps);
	}

	private void processBoth(
			final File directory, final int mode, final TransferListener fileOps)
	{
		processList(copyList, directory, mode, new CopyCallback(fileOps));
		processList(moveList, directory, mode, new MoveCallback(fileOps));

		clearQueues();
	}

	private void processList(
			final List<File> files, final File directory, final int mode,
			final Callback callback)
	{
		for (final File source : files)
		{
			final File target = new File(directory, source.getName());

			// The source already sits in the destination folder; the copy callback then makes a
			// duplicate and the move callback does nothing.
			if (source.getAbsolutePath().equals(target.getAbsolutePath()))
			{
				callback.handleSamePath(source);
				continue;
			}

			// A free name, or OVERWRITE mode, uses the plain target; RENAME picks a fresh name
			// with overwrite false, and any other mode skips the file. For example, moving
			// /a/x.txt into /b when /b/x.txt exists goes, under RENAME, to whatever
			// FilePaths.uniqueFile returns for /b and x.txt.
			if (!target.exists() || mode == ConflictMode.OVERWRITE)
				callback.handleTransfer(source, target, true);
			else if (mode == ConflictMode.RENAME)
				callback.handleTransfer(
						source, uniqueFile(directory.getPath(), source.getName()),
						false);
		}
	}

	private void clearQueues()
	{
		copyList.clear();
		moveList.clear();
	}

	/**
	 * Wraps FilePaths.uniqueFile, turning its IOException into a FileOperationException that names
	 * the file.
	 */
	final File uniqueFile(final String directory, final String name)
	{
		try
		{
			return FilePaths.uniqueFile(directory, name);
		}
		catch (final IOException e)
		{
			throw new FileOperation.FileOperationException(String.format(
					messages.getGenerateUniqueFileErrorMsg(), name));
		}
	}

	interface Callback
	{
		public abstract void handleSamePath(File file);

		public abstract void handleTransfer(File source, File target, boolean overwrite);
	}

	final class CopyCallback
			implements Callback
	{
		private TransferListener fileOps;

		public CopyCallback(final TransferListener fileOps)
		{
			this.fileOps = fileOps;
		}

		// Copying into the same folder creates a duplicate under a unique name.
		@Override
		public final void handleSamePath(final File file)
		{
			final File newFile = uniqueFile(file.getParent(), file.getName());
			new FileCopier(file, newFile, false, fileOps, messages).execute();
		}

		@Override
		public final void handleTransfer(
				final File source, final File target, final boolean overwrite)
		{
			new FileCopier(source, target, overwrite, fileOps, messages).execute();
		}
	}

	final class MoveCallback
			implements Callback
	{
		private TransferListener fileOps;

		public MoveCallback(final TransferListener fileOps)
		{
			this.fileOps = fileOps;
		}

		/**
		 * Moving a file onto its own path leaves nothing to do.
		 */
		@Override
		public final void handleSamePath(final File file)
		{
		}

		@Override
		public final void handleTransfer(
				final File source, final File target, final boolean overwrite)
		{
			new FileMover(source, target, overwrite, fileOps, messages).execute();
		}
	}
}
